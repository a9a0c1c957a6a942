/*
 * Exits the JVM with status -1 on any action event; the holder argument is ignored.
 */
package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ExitActionListener
  implements ActionListener
{
  public ExitActionListener(PlaceholderHolder holder)
  {
  }

  public final void actionPerformed(ActionEvent event)
  {
    System.exit(-1);
  }
}
