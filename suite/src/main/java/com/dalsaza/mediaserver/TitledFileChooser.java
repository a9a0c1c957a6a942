/*
 * A file chooser that opens at the given directory, always reports the fixed title from
 * getDialogTitle, and lays out left to right.
 */
package com.dalsaza.mediaserver;

import java.awt.ComponentOrientation;
import java.io.File;

import javax.swing.JFileChooser;

public final class TitledFileChooser extends JFileChooser
{
  private String dialogTitle;

  public TitledFileChooser(String dir, String title)
  {
    super(dir);
    this.dialogTitle = title;
    applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
  }

  public final String getDialogTitle()
  {
    return this.dialogTitle;
  }

  public final File getSelectedFile()
  {
    File file = super.getSelectedFile();
    if (file != null) {
      String name = file.getName();
      // For a name without a dot, the File is rebuilt from its parent and the same name. Names
      // that contain a dot are returned unchanged.
      if (!name.contains(".")) {
        file = new File(file.getParentFile(), name);
      }
    }
    return file;
  }
}
