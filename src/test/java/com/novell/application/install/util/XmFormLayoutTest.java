/*
 * Lays out named components with XmFormLayout, whose constraints attach a side of one component to
 * a side of the form or of another component with an optional offset. Unattached sides follow the
 * preferred size, and the first test traces the bounds in a 400 by 300 form. The second checks
 * that malformed constraints throw IllegalArgumentException when built, and that a circle of
 * attachments throws when laid out.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import javax.swing.JPanel;
import org.junit.Test;

public class XmFormLayoutTest
{
  private static JPanel sized(int w, int h)
  {
    JPanel p = new JPanel();
    p.setPreferredSize(new Dimension(w, h));
    return p;
  }

  @Test
  public void attachesSidesToTheFormAndToEachOther()
  {
    JPanel form = new JPanel(new XmFormLayout(
      "Prompt.top=form.top,Prompt.left=form.left,Prompt.right=form.right-140,Box.top=form.top,"
      + "Box.left=Prompt.right+5,Box.right=form.right,Text.top=Box.bottom+10,Text.left=form.left,"
      + "Text.right=form.right,Text.bottom=form.bottom,Ok.right=form.right - 10,Ok.bottom=form.bottom-10"));
    JPanel prompt = sized(50, 20), box = sized(60, 30), text = sized(100, 100), ok = sized(40, 25);
    form.add("Prompt", prompt);
    form.add("Box", box);
    form.add("Text", text);
    form.add("Ok", ok);
    form.setSize(400, 300);
    form.doLayout();
    // Prompt runs from 0 to 400 - 140 = 260 and takes its preferred height 20.
    assertEquals(new Rectangle(0, 0, 260, 20), prompt.getBounds());
    // Box starts at 260 + 5 = 265 and ends at 400, a width of 135.
    assertEquals(new Rectangle(265, 0, 135, 30), box.getBounds());
    // Text starts 10 below Box's bottom at 30 and ends at the form's bottom, 300 - 40 = 260 high.
    assertEquals(new Rectangle(0, 40, 400, 260), text.getBounds());
    // Ok's right is 390 and bottom 290, so width 40 gives x 350 and height 25 gives y 265.
    assertEquals(new Rectangle(350, 265, 40, 25), ok.getBounds()); // unattached sides from the preferred size
    // Prompt needs 50 + 140; Text's height 100 lies below Box's 30 + 10.
    assertEquals(new Dimension(190, 140), form.getPreferredSize());
  }

  @Test
  public void rejectsBadConstraintsAndCircles()
  {
    // One target names no side, one ties a top to a left, and middle is no side.
    for (String c : new String[] {"A.top=form", "A.top=form.left", "A.middle=form.top"})
    {
      try
      {
        new XmFormLayout(c);
        fail(c);
      }
      catch (IllegalArgumentException e)
      {
      }
    }
    // A's left waits on B's right and B's left on A's, so neither can be placed; this is only
    // found at layout time.
    JPanel form = new JPanel(new XmFormLayout("A.left=B.right,B.left=A.right"));
    form.add("A", sized(10, 10));
    form.add("B", sized(10, 10));
    form.setSize(100, 100);
    try
    {
      form.doLayout();
      fail("a circle was laid out");
    }
    catch (IllegalArgumentException e)
    {
    }
  }
}
