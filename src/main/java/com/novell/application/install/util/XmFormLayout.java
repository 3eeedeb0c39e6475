package com.novell.application.install.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A form layout: each side of a named component is attached to a side of the form or of another
 * component, with an offset in pixels. The constraints are a comma-separated list such as
 * "Text.top=Box.bottom+10,Text.left=form.left,Text.right=form.right-140". A side that is not
 * attached follows from the opposite side and the component's preferred size; a component with
 * neither side of a direction attached sits at the form's left or top edge in its preferred size.
 * Components are added by name: add("Text", component).
 */
public class XmFormLayout implements LayoutManager
{
  private static final String[] SIDES = {"left", "right", "top", "bottom"};
  /**
   * Groups: 1 name, 2 side, 3 other name, 4 other side, 5 sign, 6 offset digits. Spaces are
   * allowed around each part.
   */
  private static final Pattern CONSTRAINT =
    Pattern.compile("\\s*(\\w+)\\.(left|right|top|bottom)\\s*=\\s*(\\w+)\\.(left|right|top|bottom)\\s*(?:([+-])\\s*(\\d+))?\\s*");

  /** "Name.side" to {the other name, its side index, the offset}. */
  private HashMap attachments = new HashMap();
  private HashMap components = new HashMap();

  public XmFormLayout(String constraints)
  {
    if (constraints == null || constraints.trim().equals(""))
      return;
    // split drops a trailing empty item. An empty item in the middle, as in "a,,b", fails the
    // pattern and throws.
    String[] list = constraints.split(",");
    for (int i = 0; i < list.length; i++)
    {
      Matcher m = CONSTRAINT.matcher(list[i]);
      if (!m.matches())
        throw new IllegalArgumentException("XmFormLayout: bad constraint \"" + list[i] + "\"");
      int side = side(m.group(4));
      // Sides 0 and 1 are horizontal, 2 and 3 vertical. A left may attach to a right, but never to
      // a top.
      if ((side < 2) != (side(m.group(2)) < 2))
        throw new IllegalArgumentException("XmFormLayout: " + list[i] + " joins a horizontal and a vertical side");
      // More digits than an int holds throw a NumberFormatException.
      int offset = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
      // A later constraint on the same Name.side replaces the earlier one.
      attachments.put(m.group(1) + "." + m.group(2),
                      new Object[] {m.group(3), Integer.valueOf(side), Integer.valueOf("-".equals(m.group(5)) ? -offset : offset)});
    }
  }

  private static int side(String name)
  {
    for (int i = 0; i < SIDES.length; i++)
      if (SIDES[i].equals(name))
        return i;
    return -1;
  }

  public void addLayoutComponent(String name, Component comp)
  {
    components.put(name, comp);
  }

  public void removeLayoutComponent(Component comp)
  {
    // Removes a single entry, even when the component was added under several names.
    components.values().remove(comp);
  }

  /**
   * The position of a side (0 left, 1 right, 2 top, 3 bottom) of the named component in a form of
   * the given inner width and height.
   */
  private int edge(String name, int side, int width, int height, int depth)
  {
    // Bounds the recursion, so attachments that loop throw here instead of overflowing the stack.
    if (depth > 4 * components.size() + 4)
      throw new IllegalArgumentException("XmFormLayout: the attachments of " + name + " go round in a circle");
    if (name.equals("form"))
      return side == 1 ? width : side == 3 ? height : 0;
    Object[] a = (Object[]) attachments.get(name + "." + SIDES[side]);
    if (a != null)
      return edge((String) a[0], ((Integer) a[1]).intValue(), width, height, depth + 1) + ((Integer) a[2]).intValue();
    Component c = (Component) components.get(name);
    // A name with no added component has size 0.
    Dimension pref = c == null ? new Dimension() : c.getPreferredSize();
    int size = side < 2 ? pref.width : pref.height;
    // side ^ 1 pairs left with right (0, 1) and top with bottom (2, 3).
    int opposite = side ^ 1;
    boolean low = side % 2 == 0;
    if (attachments.containsKey(name + "." + SIDES[opposite]))
      return edge(name, opposite, width, height, depth + 1) + (low ? -size : size);
    return low ? 0 : size;
  }

  public void layoutContainer(Container parent)
  {
    Insets in = parent.getInsets();
    // Positions are inside the insets and are shifted by in.left and in.top when set.
    int width = parent.getWidth() - in.left - in.right;
    int height = parent.getHeight() - in.top - in.bottom;
    for (Iterator i = components.keySet().iterator(); i.hasNext(); )
    {
      String name = (String) i.next();
      // Sides that cross give a negative size, which setBounds below clamps to 0.
      int left = edge(name, 0, width, height, 0);
      int top = edge(name, 2, width, height, 0);
      ((Component) components.get(name)).setBounds(in.left + left, in.top + top,
        Math.max(0, edge(name, 1, width, height, 0) - left), Math.max(0, edge(name, 3, width, height, 0) - top));
    }
  }

  /**
   * The smallest form in which every component gets its preferred size and no side leaves the form.
   * Each side's position is a + k * (the form's size) with k 0 or 1, found from forms of size 0 and 1.
   */
  public Dimension preferredLayoutSize(Container parent)
  {
    int[] need = new int[2];
    for (Iterator i = components.keySet().iterator(); i.hasNext(); )
    {
      String name = (String) i.next();
      Dimension pref = ((Component) components.get(name)).getPreferredSize();
      for (int d = 0; d < 2; d++)
      {
        int[] a = new int[2];
        int[] k = new int[2];
        for (int s = 0; s < 2; s++)
        {
          a[s] = edge(name, 2 * d + s, 0, 0, 0);
          // Each side's position is a + k * size. Size 0 gives a, and size 1 minus that gives k.
          k[s] = edge(name, 2 * d + s, 1, 1, 0) - a[s];
          // With k = 0 the side is fixed at a, so the form needs at least a. With k = 1 it sits at
          // size + a; right=form.right-140 gives a = -140, so the form needs 140.
          need[d] = Math.max(need[d], k[s] == 0 ? a[s] : -a[s]);
        }
        // Left fixed and right following the form: the width is size + a[1] - a[0]. Left 0, right
        // form.right-140 and a preferred width of 200 need 340.
        if (k[1] - k[0] == 1)
          need[d] = Math.max(need[d], (d == 0 ? pref.width : pref.height) - (a[1] - a[0]));
      }
    }
    Insets in = parent.getInsets();
    return new Dimension(need[0] + in.left + in.right, need[1] + in.top + in.bottom);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    // The minimum is the same as the preferred size.
    return preferredLayoutSize(parent);
  }
}
