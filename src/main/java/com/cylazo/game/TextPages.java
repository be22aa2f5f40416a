/*
 * Reads a resource of encoded, length-prefixed strings and flag bytes into fields and splits the
 * last block into page character ranges. Each string field is a big-endian two-byte byte count
 * followed by two bytes per character. The text and subtitle blocks are split on '\n' by wrapText,
 * and one line from each is chosen by modelIndex of the device model name. The final block's '|'
 * separators become matching entries in pageStarts and pageEnds. The constructor catches
 * IOException and drops it, so a failed read leaves every field not yet set at its default.
 */
package com.cylazo.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.meteoroid.core123.DeviceManager;

//从资源文件读取的分页文本数据
public final class TextPages {
//Title
  private String title;
  
//Author
  private String author;
  
  private boolean bold;
  private boolean italic;
  private boolean autoScroll;
  private boolean reversed;
  
  private int lineSpacing;
  private int indent;
  
//Content.
  private String text;
  private String selectedText;
  
//Preview.
  private String subtitleText;
  private String selectedSubtitle;
  
  private String footer;
  
  private int level;
  
  private int pageCount;
  
  private String header;
  
  private byte lastPageIndex;
  
//Start and end char index of each page in content
  public short[] pageStarts;
  public short[] pageEnds;
  
//Last text block of the file, pages separated by '|'.
  public String content;

  public TextPages(String file, String model) {
    // page counts the '|' separators seen so far and indexes the page arrays.
    byte page = 0;
    try {
      InputStream input = DeviceManager.device.getResourceAsStream(file);
      DataInputStream data = new DataInputStream(input);
      
      //Each string: 2-byte length, then 2 bytes per char (high byte -7, low byte +9)
      int titleHigh = data.readUnsignedByte() << 8;
      // The count is in bytes and each character takes two, so the loop steps by 2. A count of 6
      // gives 3 characters.
      int titleLen = titleHigh + data.readUnsignedByte();
      byte titleBytes[] = new byte[titleLen];
      data.readFully(titleBytes);
      StringBuffer titleBuf = new StringBuffer();
      for (int k = 0; k < titleLen; k += 2)
        titleBuf.append((char) ((titleBytes[k] - 7 << 8) + (titleBytes[k + 1] + 9 & 0xff)));
      title = new String(titleBuf);
      int authorHigh = data.readUnsignedByte() << 8;
      int authorLen = authorHigh + data.readUnsignedByte();
      byte authorBytes[] = new byte[authorLen];
      data.readFully(authorBytes);
      StringBuffer authorBuf = new StringBuffer();
      for (int k = 0; k < authorLen; k += 2)
        authorBuf.append((char) ((authorBytes[k] - 7 << 8) + (authorBytes[k + 1] + 9 & 0xff)));
      author = new String(authorBuf);
      
      // Each flag is a single unsigned byte, and only the value 1 means true.
      bold = data.readUnsignedByte() == 1;
      italic = data.readUnsignedByte() == 1;
      autoScroll = data.readUnsignedByte() == 1;
      reversed = data.readUnsignedByte() == 1;

      int spacingHigh = data.readUnsignedByte() << 8;
      int spacingLen = spacingHigh + data.readUnsignedByte();
      byte spacingBytes[] = new byte[spacingLen];
      data.readFully(spacingBytes);
      StringBuffer spacingBuf = new StringBuffer();
      for (int k = 0; k < spacingLen; k += 2)
        spacingBuf.append((char) ((spacingBytes[k] - 7 << 8) + (spacingBytes[k + 1] + 9 & 0xff)));
      String spacingStr = new String(spacingBuf);
      // An empty field leaves lineSpacing at 0. Non-numeric text throws NumberFormatException,
      // which the IOException handler does not catch, so it leaves the constructor.
      if (!spacingStr.equals(""))
        lineSpacing = Integer.parseInt(spacingStr);
      
      int indentHigh = data.readUnsignedByte() << 8;
      int indentLen = indentHigh + data.readUnsignedByte();
      byte indentBytes[] = new byte[indentLen];
      data.readFully(indentBytes);
      StringBuffer indentBuf = new StringBuffer();
      for (int k = 0; k < indentLen; k += 2)
        indentBuf.append((char) ((indentBytes[k] - 7 << 8) + (indentBytes[k + 1] + 9 & 0xff)));
      String indentStr = new String(indentBuf);
      if (!indentStr.equals(""))
        indent = Integer.parseInt(indentStr);
      
      //Content
      int textHigh = data.readUnsignedByte() << 8;
      int textLen = textHigh + data.readUnsignedByte();
      byte textBytes[] = new byte[textLen];
      data.readFully(textBytes);
      StringBuffer textBuf = new StringBuffer();
      for (int k = 0; k < textLen; k += 2)
        textBuf.append((char) ((textBytes[k] - 7 << 8) + (textBytes[k + 1] + 9 & 0xff)));
      text = new String(textBuf);
      if (!text.equals("") && text != null) {
        // With width 1000 and a small font, lines are split mostly at '\n'.
        String lines[] = wrapText(text, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        if (lines.length > 1 && modelIndex(model) < lines.length)
          selectedText = wrapText(text, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[modelIndex(model)];
        else
          selectedText = lines[0];
      }
      
      int subtitleHigh = data.readUnsignedByte() << 8;
      int subtitleLen = subtitleHigh + data.readUnsignedByte();
      byte subtitleBytes[] = new byte[subtitleLen];
      data.readFully(subtitleBytes);
      StringBuffer subtitleBuf = new StringBuffer();
      for (int k = 0; k < subtitleLen; k += 2)
        subtitleBuf.append((char) ((subtitleBytes[k] - 7 << 8) + (subtitleBytes[k + 1] + 9 & 0xff)));
      subtitleText = new String(subtitleBuf);
      if (!subtitleText.equals("") && subtitleText != null) {
        String subtitleLines[] = wrapText(subtitleText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
        // The subtitle follows the same rule as the text: use the model's line if it exists, else
        // the first line.
        if (subtitleLines.length > 1 && modelIndex(model) < subtitleLines.length)
          selectedSubtitle = wrapText(subtitleText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[modelIndex(model)];
        else
          selectedSubtitle = subtitleLines[0];
      }
      int footerHigh = data.readUnsignedByte() << 8;
      int footerLen = footerHigh + data.readUnsignedByte();
      byte footerBytes[] = new byte[footerLen];
      data.readFully(footerBytes);
      StringBuffer footerBuf = new StringBuffer();
      for (int k = 0; k < footerLen; k += 2)
        footerBuf.append((char) ((footerBytes[k] - 7 << 8) + (footerBytes[k + 1] + 9 & 0xff)));
      footer = new String(footerBuf);
      
      int levelHigh = data.readUnsignedByte() << 8;
      int levelLen = levelHigh + data.readUnsignedByte();
      byte levelBytes[] = new byte[levelLen];
      data.readFully(levelBytes);
      StringBuffer levelBuf = new StringBuffer();
      for (int k = 0; k < levelLen; k += 2)
        levelBuf.append((char) ((levelBytes[k] - 7 << 8) + (levelBytes[k + 1] + 9 & 0xff)));
      String levelStr = new String(levelBuf);
      // As with the other numeric fields, an empty string leaves level at 0.
      if (!levelStr.equals(""))
        level = Integer.parseInt(levelStr);      
      
      int countHigh = data.readUnsignedByte() << 8;
      int countLen = countHigh + data.readUnsignedByte();
      byte countBytes[] = new byte[countLen];
      data.readFully(countBytes);
      StringBuffer countBuf = new StringBuffer();
      for (int k = 0; k < countLen; k += 2)
        countBuf.append((char) ((countBytes[k] - 7 << 8) + (countBytes[k + 1] + 9 & 0xff)));
      String countStr = new String(countBuf);
      if (!countStr.equals(""))
        pageCount = Integer.parseInt(countStr);
      
      int headerHigh = data.readUnsignedByte() << 8;
      int headerLen = headerHigh + data.readUnsignedByte();
      byte headerBytes[] = new byte[headerLen];
      data.readFully(headerBytes);
      StringBuffer headerBuf = new StringBuffer();
      for (int k = 0; k < headerLen; k += 2)
        headerBuf.append((char) ((headerBytes[k] - 7 << 8) + (headerBytes[k + 1] + 9 & 0xff)));
      header = new String(headerBuf);
      
      // Read as a signed byte. The arrays hold lastPageIndex + 1 entries, so content must contain at
      // most lastPageIndex '|' separators or the page loop indexes past the end.
      lastPageIndex = data.readByte();
      
      // The content length is read the same way as the other fields, but before content is read
      // the page arrays are sized from lastPageIndex.
      int contentLen = (data.readUnsignedByte() << 8) + data.readUnsignedByte();
      pageStarts = new short[lastPageIndex + 1];
      pageEnds = new short[lastPageIndex + 1];
      
      byte contentBytes[] = new byte[contentLen];
      data.readFully(contentBytes);
      StringBuffer contentBuf = new StringBuffer();
      for (int k = 0; k < contentLen; k += 2)
        contentBuf.append((char) ((contentBytes[k] - 7 << 8) + (contentBytes[k + 1] + 9 & 0xff)));
      content = new String(contentBuf);
      
      //Position of the previous '|' separator
      int separator = -1;      
      // contentLen >> 1 is the number of characters, because each character took two bytes.
      for (short pos = 0; pos < contentLen >> 1; pos++) {
        if (content.charAt(pos) == '|') {
          // A page ends just before this separator and starts just after the previous one. For
          // "ab|cd", page 0 covers 0..1 and page 1 covers 3..4.
          pageStarts[page] = (short) (++separator);
          pageEnds[page] = (short) (pos - 1);
          separator = pos;
          page++;
        }
      }      
      // The last page runs from after the final separator to the last character. Content with no
      // '|' gives a single page covering all of it.
      pageStarts[page] = (short) (++separator);
      pageEnds[page] = (short) ((contentLen >> 1) - 1);
      data.close();
    } catch (IOException ioexception) { }
  }

  //Maps a device model name to a line index; unknown models give 0
  private static int modelIndex(String s) {
    int i = 0;
    // Lowercasing makes the match ignore case, and the model name must not be null. Some entries
    // accept two names for the same index.
    s = s.toLowerCase();
    if (s.equals("n7210"))
      i = 0;
    else if (s.equals("n7260"))
      i = 1;
    else if (s.equals("n6101"))
      i = 2;
    else if (s.equals("n7610"))
      i = 3;
    else if (s.equals("qd"))
      i = 4;
    else if (s.equals("n7370"))
      i = 5;
    else if (s.equals("n73"))
      i = 6;
    else if (s.equals("n6230i") || s.equals("n6230"))
      i = 7;
    else if (s.equals("n5500"))
      i = 8;
    else if (s.equals("n3650"))
      i = 9;
    else if (s.equals("e62"))
      i = 10;
    else if (s.equals("5800xm"))
      i = 11;
    else if (s.equals("c650"))
      i = 12;
    else if (s.equals("l6"))
      i = 13;
    else if (s.equals("v600"))
      i = 14;
    else if (s.equals("e398"))
      i = 15;
    else if (s.equals("k1"))
      i = 16;
    else if (s.equals("l7"))
      i = 17;
    else if (s.equals("e680"))
      i = 18;
    else if (s.equals("e6"))
      i = 19;
    else if (s.equals("e2"))
      i = 20;
    else if (s.equals("v8"))
      i = 21;
    else if (s.equals("k300"))
      i = 22;
    else if (s.equals("k506"))
      i = 23;
    else if (s.equals("k700c") || s.equals("k700"))
      i = 24;
    else if (s.equals("s700"))
      i = 25;
    else if (s.equals("k790") || s.equals("k790c"))
      i = 26;
    else if (s.equals("w958") || s.equals("w958c"))
      i = 27;
    else if (s.equals("x108"))
      i = 28;
    else if (s.equals("e108"))
      i = 29;
    else if (s.equals("e258"))
      i = 30;
    else if (s.equals("d508"))
      i = 31;
    else if (s.equals("d608"))
      i = 32;
    else if (s.equals("p318"))
      i = 33;
    else if (s.equals("w629"))
      i = 34;
    else if (s.equals("x800"))
      i = 35;
    else if (s.equals("mx6"))
      i = 36;
    else if (s.equals("s1"))
      i = 37;
    else if (s.equals("kg90n"))
      i = 38;
    else if (s.equals("kg70"))
      i = 39;
    else if (s.equals("kg90"))
      i = 40;
    else if (s.equals("kg77"))
      i = 41;
    else if (s.equals("p908"))
      i = 42;
    else if (s.equals("a760"))
      i = 43;
    else if (s.equals("a668"))
      i = 44;
    else if (s.equals("v878"))
      i = 45;
    else if (s.equals("v800"))
      i = 46;
    else if (s.equals("s9"))
      i = 47;
    else if (s.equals("el71"))
      i = 48;
    else if (s.equals("e767"))
      i = 49;
    
    return i;
  }

  //Splits s at c and wherever a line would be wider than i
  public static String[] wrapText(String s, int maxWidth, Font font, char separator) {
    // Lines are collected in a Vector and copied into a String array at the end.
    Vector vector = new Vector();
    int j = 0;
    int length = s.length();
    while (j < length) {
      // A separator at the current position adds an empty line. The separator that ends a
      // non-empty line is used up by that line, so "a\n\nb" gives "a", "", "b", and a trailing
      // separator adds no empty line.
      if (s.charAt(j) == separator) {
        vector.addElement("");
        j++;
        continue;
      }
      
      boolean more = false;
      int l = 1;
      do {
        if (j + l >= length)
          break;
        if (s.charAt(j + l) == separator) {
          // l is incremented after taking the substring, so j also moves past the separator.
          vector.addElement(s.substring(j, (j + l++)));
          j += l;
          more = true;
          break;
        }
        // This measures l+1 characters from j. If the next character would go past maxWidth, the
        // line is cut at l characters, so every line keeps at least one character.
        if (font.charsWidth(s.toCharArray(), j, l + 1) > maxWidth) {
          vector.addElement(s.substring(j, j + l));
          j += l;
          more = true;
          break;
        }
        l++;
      } while (true);
      // If the end of the string is reached with no cut, the rest becomes the last line and the
      // loop stops.
      if (!more) {
        vector.addElement(s.substring(j));
        break;
      }
    }
    
    j = vector.size();
    String lines[] = new String[j];
    for (int idx = 0; idx < j; idx++)
      lines[idx] = (String) vector.elementAt(idx);
    return lines;
  }

  public final int getPageCount() {
    return pageCount;
  }

  public final boolean isAutoScroll() {
    return autoScroll;
  }

  public final boolean isReversed() {
    return reversed;
  }

  public final String getPreview() {
    // An empty or unread subtitle has no lines and is returned as it is.
    if (subtitleText == null || subtitleText.equals(""))
      return subtitleText;
    // This always returns the first subtitle line, while selectedSubtitle depends on the device
    // model.
    return wrapText(subtitleText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
  }

  public final int getLineSpacing() {
    return lineSpacing;
  }

  public final int getIndent() {
    return indent;
  }

  public final boolean isBold() {
    return bold;
  }

  public final boolean isItalic() {
    return italic;
  }

  public final String getAuthor() {
    return author;
  }

  public final String getTitle() {
    return title;
  }
  
  public final String getHeader() {
    return header;
  }

  public final String getSelectedText() {
    return selectedText;
  }

  public final String getSelectedSubtitle() {
    return selectedSubtitle;
  }
}
