/*
 * Offers a choice between keeping a base image size and entering a custom width and height, with
 * the two fields linked by a fixed height-to-width ratio. Callers run setInitialSize first, which
 * stores the base size, picks an option, fills both fields and derives the ratio. After that, each
 * edit of one field rewrites the other, and the shared updating flag stops that rewrite from
 * echoing back. validate accepts custom sizes of at least 2 by 2, and after approval the getters
 * parse the field texts.
 */
package com.telvifen.cubism.process.newimage;

import com.telvifen.cubism.doc.model.CModelSource;
import com.telvifen.ui.FlatLaF.FlatLaFCommon;
import com.telvifen.util.FontFactory;

import i18n.ColorMeshDrawerKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jp.lanlanex.ui.dialog.BaseDialog;
import jp.lanlanex.ui.layout.ColumnLayout;
import jp.lanlanex.util.Borders;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.util.SwingUtil;

public class NewImageDialog extends BaseDialog
{
  CModelSource model;
  /**
   * Height divided by width of the base size; it stays 1.0 until setInitialSize runs, so before
   * that the two fields simply mirror each other.
   */
  double scale = 1.0;
  /**
   * Set while one field is rewritten from code, so the other field's listener ignores that change.
   */
  boolean updating = false;

  JToggleButton customButton;
  JToggleButton percentButton;

  JTextField widthField = SwingUtil.createTextField();
  JTextField heightField = SwingUtil.createTextField();
  JLabel sizeLabel = new JLabel(ColorMeshDrawerKey.get("CUBI-1632"));

  int originalWidth;
  int originalHeight;

  /**
   * コンストラクタです。
   */
  NewImageDialog(Frame owner, CModelSource model)
  {
    super(owner, ColorMeshDrawerKey.get("CUBI-0868"));
    {
      this.model = model;
      buildLayout();
    }
  }

  /**
   * 初期化を行います。
   */
  private void buildLayout()
  {
    PropertyStore.factory("NewImageUI#showDialog( )", "dd5x", this, 450, 600);

    String str1 = ColorMeshDrawerKey.get("CUBI-1633");
    String str2 = ColorMeshDrawerKey.get("CUBI-1634");

    int width = 200;
    int height = 200;

    // One border instance is shared by both option panels: a 1-pixel theme-coloured line with 10
    // pixels of padding inside.
    Border line = Borders.compound(Borders.empty(0, 0),
        Borders.line(FlatLaFCommon.INSTANCE.getTheme().getBorderColor(), 1), Borders.empty(10, 10));

    customButton = new JToggleButton(str1);
    percentButton = new JToggleButton(str2);

    Font font = FontFactory.instance.dialogFont(12, false, false).getJFont();
    customButton.setFont(font);
    percentButton.setFont(font);

    ButtonGroup bg = new ButtonGroup();
    bg.add(customButton);
    bg.add(percentButton);
    percentButton.setSelected(true);

    widthField.setPreferredSize(new Dimension(40, 20));
    heightField.setPreferredSize(new Dimension(40, 20));
    widthField.setHorizontalAlignment(SwingConstants.RIGHT);
    heightField.setHorizontalAlignment(SwingConstants.RIGHT);

    widthField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void changedUpdate(DocumentEvent e)
      {
        update();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        update();
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        update();
      }

      private void update()
      {
        try
        {
          // Returning here leaves before the reset below, so the nested call caused by rewriting
          // the other field does not clear the flag the outer call still owns.
          if(updating) return;
          updating = true;

          // Text that is not an integer, such as an empty field while digits are deleted, throws
          // here; the message is printed and the other field keeps its value.
          int width = Integer.parseInt(widthField.getText());
          // Rounds to nearest: with scale 0.75, width 201 gives 150.75 + 0.5 = 151.25, which
          // truncates to 151.
          heightField.setText("" + (int) (width * scale + 0.5));
        }
        catch(Exception e)
        {
          System.out.println("" + e.getMessage());
        }
        updating = false;
      }
    });

    heightField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void changedUpdate(DocumentEvent e)
      {
        update();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        update();
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        update();
      }

      private void update()
      {
        try
        {
          if(updating) return;
          updating = true;

          int height = Integer.parseInt(heightField.getText());
          // Inverse of the width listener: with scale 0.75, height 100 gives 133.33 + 0.5, which
          // truncates to 133.
          widthField.setText("" + (int) (height / scale + 0.5));
        }
        catch(Exception e)
        {
          System.out.println("" + e.getMessage());
        }
        updating = false;
      }
    });

    percentButton.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A double click selects this option and approves the dialog in one step, but only while
        // the button is enabled.
        if(e.getClickCount() == 2)
        {
          if(percentButton.isEnabled())
          {
            percentButton.setSelected(true);
            approve();
          }
        }
      }
    });

    customButton.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if(e.getClickCount() == 2)
        {
          customButton.setSelected(true);
          approve();
        }
      }
    });

    JPanel outerPanel;
    {
      outerPanel = new JPanel(new ColumnLayout());
      outerPanel.setBorder(Borders.empty(10,10));

      outerPanel.add(new JLabel(ColorMeshDrawerKey.get("CUBI-1635")));

      JPanel innerPanel = new JPanel(new BorderLayout());
      {
        JPanel keepSizePanel = new JPanel(new BorderLayout());
        keepSizePanel.add(percentButton, BorderLayout.NORTH);
        keepSizePanel.add(sizeLabel);
        {
          // Both option buttons get the same 200 by 200 preferred size so the two tiles match.
          percentButton.setPreferredSize(new Dimension(width, height));
          keepSizePanel.setBorder(line);
        }
        innerPanel.add(keepSizePanel, BorderLayout.WEST);

        innerPanel.add(Box.createHorizontalStrut(30), BorderLayout.CENTER);

        JPanel customSizePanel = new JPanel(new BorderLayout());
        customSizePanel.add(customButton, BorderLayout.NORTH);
        {
          customButton.setPreferredSize(new Dimension(width, height));
          customSizePanel.setBorder(line);
        }

        {
          JPanel buttonAreaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
          buttonAreaPanel.add(widthField);
          buttonAreaPanel.add(new JLabel(ColorMeshDrawerKey.get("CUBI-0274")));
          buttonAreaPanel.add(heightField);

          JPanel tPanel = new JPanel(new BorderLayout());
          tPanel.add(buttonAreaPanel, BorderLayout.CENTER);
          tPanel.add(new JLabel(ColorMeshDrawerKey.get("CUBI-0873"), SwingConstants.LEFT),
              BorderLayout.SOUTH);
          customSizePanel.add(tPanel, BorderLayout.SOUTH);
        }
        innerPanel.add(customSizePanel, BorderLayout.EAST);
      }

      JPanel panel = new JPanel(new BorderLayout());
      panel.add(innerPanel, BorderLayout.CENTER);

      // The plain JPanel's default FlowLayout lays the content out at its preferred size, which
      // keeps the option panels from stretching.
      JPanel empty = new JPanel();
      empty.add(panel);

      outerPanel.add(empty);
    }

    setContentPanel(outerPanel); // 追加

    // Hides every component in the layered pane's popup layer, then packs the dialog to its
    // content's preferred size.
    setPopupsVisible(false);
    pack();
  }

  /**
   * 初期サイズを設定します。
   */
  public void setInitialSize(boolean keepRatio, int baseWidth, int baseHeight)
  {
    // Held true through every step so the field listeners skip the setText calls below; otherwise
    // the first setText would recompute the height with the old scale, before the new scale is
    // set.
    updating = true;

    originalWidth = baseWidth;
    originalHeight = baseHeight;

    if(keepRatio)
    {
      // A true keepRatio selects the custom option, whose fields are the ones linked by scale.
      customButton.setSelected(true);
    }
    else
    {
      percentButton.setSelected(true);
    }

    widthField.setText("" + baseWidth);
    heightField.setText("" + baseHeight);
    // The cast forces floating-point division: a 400 by 300 base gives 0.75, where integer
    // division would give 0.
    scale = baseHeight / (double) baseWidth;

    updating = false;
  }

  /**
   * 入力欄の有効状態を更新し、入力が有効かどうかを返します。
   */
  @Override
  protected boolean validate(boolean isClose)
  {
    try
    {
      // Each validation sets the fields' enabled state from the selected option, so they can only
      // be edited in custom mode.
      widthField.setEnabled(customButton.isSelected());
      heightField.setEnabled(customButton.isSelected());

      if(!customButton.isSelected()) return true;

      int width = Integer.parseInt(widthField.getText());
      int height = Integer.parseInt(heightField.getText());

      // A custom size below 2 in either direction is rejected; for example, 1 by 300 fails while 2
      // by 2 passes.
      if(width < 2) return false;
      if(height < 2) return false;
      return true;
    }
    catch(NumberFormatException ex)
    {
      // Empty or non-numeric text in either field makes the input invalid.
      return false;
    }
  }

  /**
   * ポップアップ表示状態を変更します。
   */
  private void setPopupsVisible(Boolean b)
  {
    Component[] components = getLayeredPane().getComponentsInLayer(JLayeredPane.POPUP_LAYER);
    for(Component item : components)
    {
      item.setVisible(b);
    }
  }

  boolean isCustom()
  {
    return customButton.isSelected();
  }

  /**
   * Parses the current text, so non-numeric text throws NumberFormatException to the caller;
   * NewImageProcess catches it and reports that the dialog was not confirmed.
   */
  int getInputWidth()
  {
    return Integer.parseInt(widthField.getText());
  }

  int getInputHeight()
  {
    return Integer.parseInt(heightField.getText());
  }
}
