/*
 * Parses a viewer XML with VKXmlParser.parseXml2 into an ObjectBook and checks what the viewer
 * draws from it. The ObjectBook holds the layout, the start page, a flat object list and per-page
 * books. Buttons get press and release OperationProperties, split by their OP elements. A release
 * can own a dialog that has its own object book. A MODE of 00000003 turns a button into a
 * UILongPressButton that keeps its place and its group. The second argument is the resource
 * directory that image names are resolved against.
 */
package com.obterel.vk6000.Module.XML;

import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.OperationProperties;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIImage;
import com.obterel.vk6000.Model.ObjectBook.UILongPressButton;
import com.obterel.vk6000.Model.ObjectBook.UIPage;
import com.obterel.vk6000.Model.ObjectBook.UIStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A downloaded viewer's XML, read by VKXmlParser.parseXml2 into the ObjectBook the viewer draws.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerXmlParseTest {
    /**
     * The single page holds two buttons, an image and a static. The first button's OPERATION has
     * two OP entries; the dialog follows the second entry and holds one nested button. The second
     * button has MODE 00000003, and both buttons use group 0000000A.
     */
    private static final String VIEWER_XML =
            "<xml>"
            + "<INFO><CONDVERSION>3</CONDVERSION><VIEWERID>0a0b</VIEWERID></INFO>"
            + "<LAYOUT><W>1280</W><H>800</H></LAYOUT>"
            + "<UI><SHOWPAGE>"
            + "<PAGE><OBJID>ff000001</OBJID><X>0</X><Y>0</Y><WIDTH>1280</WIDTH><HEIGHT>800</HEIGHT>"
            + "  <PROPERTIES><NAME>Main</NAME><STARTPAGE>1</STARTPAGE></PROPERTIES></PAGE>"
            + "<BUTTON><OBJID>00000012</OBJID><WINDOWSNAME>Power</WINDOWSNAME>"
            + "  <X>10</X><Y>20</Y><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT><STYLE>1</STYLE>"
            + "  <OPERATION><BKTYPE>0</BKTYPE>"
            + "    <OP>Press</OP><JUMPPAGEID>ff000002</JUMPPAGEID><FILENAME>on.txt</FILENAME><IMG>on.png</IMG>"
            + "    <COLOR_PRESS color=\"0xFF0000\"/><PASSWORD pid=\"00000012\" pwd=\"1234\" protect=\"1\"/>"
            + "    <OP>Release</OP><IMG>off.png</IMG>"
            + "    <DIALOG><OBJID>f6000001</OBJID><X>5</X><Y>6</Y><WIDTH>300</WIDTH><HEIGHT>200</HEIGHT>"
            + "      <SHOWWINDOW>1</SHOWWINDOW><DLGTYPE>1</DLGTYPE>"
            + "      <OBJLIST><BUTTON><OBJID>00000030</OBJID><PROPERTIES><MODE>00000001</MODE></PROPERTIES></BUTTON></OBJLIST>"
            + "    </DIALOG>"
            + "  </OPERATION>"
            + "  <PROPERTIES><NAME>Power</NAME><MODE>00000002</MODE><GROUPID>0000000A</GROUPID>"
            + "    <FONT font=\"Arial\" size=\"12.5\" color=\"0x00FF00\" bold=\"1\" italic=\"0\" underline=\"1\" osdepend=\"Droid Sans\"/>"
            + "  </PROPERTIES>"
            + "  <TIP><TEXT>Turns it on</TEXT><BACKGROUNDCOLOR>0xFFFFFF</BACKGROUNDCOLOR></TIP>"
            + "</BUTTON>"
            + "<BUTTON><OBJID>00000013</OBJID><X>1</X><Y>2</Y><WIDTH>3</WIDTH><HEIGHT>4</HEIGHT>"
            + "  <PROPERTIES><MODE>00000003</MODE><GROUPID>0000000A</GROUPID></PROPERTIES></BUTTON>"
            + "<IMAGE><OBJID>00000020</OBJID><PROPERTIES><NAME>logo</NAME><ALPHAVALUE>0.5</ALPHAVALUE>"
            + "  <BACKGROUND>logo.png</BACKGROUND></PROPERTIES></IMAGE>"
            + "<STATIC><OBJID>00000021</OBJID><PROPERTIES><NAME>Temp</NAME>"
            + "  <FONT font=\"Arial\" size=\"9\" color=\"0x000000\" bold=\"0\"/></PROPERTIES></STATIC>"
            + "</SHOWPAGE></UI></xml>";

    @Test
    public void viewerXmlBuildsPagesObjectsAndProperties() {
        // "/res" is joined to image file names, giving "/res/on.png" for "on.png".
        ObjectBook book = new VKXmlParser().parseXml2(VIEWER_XML, "/res");

        assertEquals(3, book.getCondVersion());
        assertEquals(1280, book.getLayoutWidth());
        UIPage page = book.getStartPage();
        assertEquals("ff000001", page.getObjId());
        assertEquals(1, book.getPageList().size());
        // The page's own book holds everything placed on it; the flat list holds the page too.
        assertEquals(4, page.getObjectBook().getObjects().size());
        // Five is the page plus its four objects, so the button nested in the dialog is in neither
        // list.
        assertEquals(5, book.getObjects().size());

        UIButton button = (UIButton) book.lookupUIObject("00000012");
        // A button's parent id is the OBJID of the page that holds it.
        assertEquals("ff000001", button.getParentId());
        assertEquals("Power", button.getWindowsName());
        assertEquals(10, button.getX());
        assertEquals(50, button.getHeight());

        OperationProperties press = button.getPressProperty();
        assertEquals("Press", press.getOperation());
        assertEquals("ff000002", press.getJumpPageId());
        // Without a JUMPIFRAMEID element the id defaults to "00000000".
        assertEquals("00000000", press.getJumpIFrameId());
        assertEquals("on.txt", press.getFileName());
        assertEquals("/res/on.png", press.getImageName());
        // The RGB value 0xFF0000 is read as opaque ARGB, with alpha FF added in front.
        assertEquals(0xFFFF0000, press.getBgColor());
        // protect="1" makes isProtect true, and the pwd attribute becomes the password.
        assertTrue(press.getPwdProperty().isProtect());
        assertEquals("1234", press.getPwdProperty().getPwd());
        // The dialog comes after the second OP, so it belongs to the release and not the press.
        assertNull(press.getDialog());

        OperationProperties release = button.getReleaseProperty();
        assertEquals("/res/off.png", release.getImageName());
        // The OP elements split the children: the press password is not the release's.
        assertNull(release.getPwdProperty());
        // The release has no JUMPPAGEID of its own, so it gets the default "00000000" rather than
        // the press's page.
        assertEquals("00000000", release.getJumpPageId());
        assertEquals("f6000001", release.getDialog().getObjId());
        assertEquals(300, release.getDialog().getWidth());
        // The dialog holds a reference to the very button it belongs to, and records which
        // operation opened it.
        assertSame(button, release.getDialog().getParentUIButton());
        assertEquals("Release", release.getDialog().getPressOrRelease());
        // The dialog's own book holds the one button from its OBJLIST.
        assertEquals(1, release.getDialog().getObjectBook().getObjects().size());

        // The id keeps the case it had in the XML, yet the group lookup below uses lowercase and
        // still finds the group.
        assertEquals("0000000A", button.getGroupId());
        assertTrue(button.getButtonProperties().getFontAttribute().isBold());
        assertTrue(button.getButtonProperties().getFontAttribute().isUnderline());
        assertFalse(button.getButtonProperties().getFontAttribute().isItalic());
        // The size is parsed as a float, and 12.5 must match exactly, with a delta of 0.
        assertEquals(12.5f, button.getButtonProperties().getFontAttribute().getSize(), 0);
        // The font color gets the same opaque alpha: 0x00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, button.getButtonProperties().getFontAttribute().getColor());
        assertEquals("Turns it on", button.getTipProperties().getText());

        // A long-press mode replaces the button with a copy that keeps its place and group.
        UILongPressButton longPress = (UILongPressButton) book.lookupUIObject("00000013");
        assertEquals("ff000001", longPress.getParentId());
        assertEquals(4, longPress.getHeight());
        // Both buttons share group 0000000A; checking one inside the group reaches the copy.
        book.lookupUIGroup("0000000a").refreshCheckedState("00000013");
        assertTrue(longPress.isChecked());
        assertFalse(button.isChecked());

        UIImage image = (UIImage) book.lookupUIObject("00000020");
        // ALPHAVALUE is read as a number, and 0.5 must match exactly.
        assertEquals(0.5, image.getImageProperties().getAlphaValue(), 0);
        assertEquals("/res/logo.png", image.getImageProperties().getBackground());

        UIStatic uiStatic = (UIStatic) book.lookupUIObject("00000021");
        assertEquals("Arial", uiStatic.getStaticProperties().getFontAttribute().getName());
        // Without the attribute the OS-dependent font name is empty, never null.
        assertEquals("", uiStatic.getStaticProperties().getFontAttribute().getOsDepend());

        // An id that is not in the book returns null.
        assertNull(book.lookupUIObject("00000099"));
    }
}
