/*
 * Shows a NewImageDialog preset with a base size and, if it is approved, keeps the entered width,
 * height and custom-mode choice in fields for later reads.
 */
package com.telvifen.cubism.process.newimage;

import com.telvifen.cubism.doc.model.CModelSource;
import com.telvifen.ui.window.WindowShowHelper;
import com.telvifen.util.GuiUtils;

import java.awt.Frame;

/**
 * 新規画像ダイアログを表示し、入力結果を保持します。
 */
public class NewImageProcess
{
  CModelSource model;
  int width;
  int height;
  boolean keepRatio;

  /**
   * コンストラクタ
   */
  public NewImageProcess(CModelSource model)
  {
    this.model = model;
  }

  /**
   * ダイアログを表示し、確定された場合は true を返します。
   */
  public boolean showDialog(Frame parent, boolean custom, int baseWidth, int baseHeight)
  {
    try
    {
      NewImageDialog dialog = new NewImageDialog(parent, model);
      dialog.setInitialSize(custom, baseWidth, baseHeight);
      dialog.pack();
      dialog.setResizable(false);
      GuiUtils.INSTANCE.centerDialog(dialog, parent);
      WindowShowHelper.INSTANCE.show(dialog);
      dialog.repaint();

      if(!dialog.isApproved())
      {
        return false;
      }

      // These getters parse the field text; a NumberFormatException lands in the catch below and
      // gives false, like any other failure while showing the dialog.
      width = dialog.getInputWidth();
      height = dialog.getInputHeight();
      keepRatio = dialog.isCustom();

      return true;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * @return keepRatio
   */
  public boolean getKeepRatio()
  {
    return keepRatio;
  }
}
