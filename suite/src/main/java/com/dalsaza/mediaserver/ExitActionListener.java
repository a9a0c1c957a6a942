package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ExitActionListener
  implements ActionListener
{
  public ExitActionListener(PlaceholderHolder paramPlaceholderHolder)
  {
  }

  public final void actionPerformed(ActionEvent paramActionEvent)
  {
    System.exit(-1);
  }
}
