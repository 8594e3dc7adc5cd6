/*
 * Adds the JavaPOS 1.6 line display properties and fixes the capabilities in open: reverse for the
 * whole display and a settable blink rate, but no cursor types, custom glyphs or read-back. The
 * blink rate is kept both in this class and in currentuseW, and both open and setBlinkRate keep
 * the two values equal. Calls that depend on a capability that is off raise JPOS_E_ILLEGAL.
 */
package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService16;

public class DisplayService16 extends DisplayService15 implements LineDisplayService16
{
	int CapReverse;
	int CapCursorType;
	boolean CapCustomGlyph;
	int CapReadBack;
	boolean CapBlinkRate;
	String CustomGlyphList;
	int GlyphHeight;
	int GlyphWidth;
	int CursorType;
	int BlinkRate;

	public void open(String logicalName, EventCallbacks context) throws JposException {
		super.open(logicalName, context);
		DeviceServiceDescription = "JavaPOS LineDisplayService version 1.6";
		DeviceServiceVersion = 1006000; // 1.6.0
		
		CapReverse = LineDisplayConst.DISP_CR_REVERSEALL;
		CapCursorType = LineDisplayConst.DISP_CCT_NONE;
		CapCustomGlyph = false;
		CapBlinkRate = true;
		CapReadBack = LineDisplayConst.DISP_CRB_NONE;
		
		// Reading the rate from currentuseW makes getBlinkRate match the window's value right
		// after open.
		BlinkRate = currentuseW.BlinkRate;
		
	}

	public void defineGlyph(int glyphCode, byte[] glyph) throws JposException {

	}

	public int getBlinkRate() throws JposException {
		return this.BlinkRate;
	}

	public boolean getCapBlinkRate() throws JposException {
		return CapBlinkRate;
	}

	public int getCapCursorType() throws JposException {
		return CapCursorType;
	}

	public boolean getCapCustomGlyph() throws JposException {
		return CapCustomGlyph;
	}

	public int getCapReadBack() throws JposException {
		return CapReadBack;
	}

	public int getCapReverse() throws JposException {
		return CapReverse;
	}

	public int getCursorType() throws JposException {
		return CursorType;
	}

	public String getCustomGlyphList() throws JposException {
		// Returning no glyph list here matches CapCustomGlyph being false.
		return null;
	}

	public int getGlyphHeight() throws JposException {
		// A glyph size of zero likewise follows from custom glyphs being unsupported.
		return 0;
	}

	public int getGlyphWidth() throws JposException {
		return 0;
	}

	/**
	 * With CapReadBack DISP_CRB_NONE this always throws; otherwise nothing is written to aChar.
	 */
	public void readCharacterAtCursor(int[] aChar) throws JposException {
		if (CapReadBack == LineDisplayConst.DISP_CRB_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapReadBack is DISP_CRB_NONE");
		}
	}

	public void setBlinkRate(int rate) throws JposException {
		// Rates under 100 are raised to 100, so 40 or a negative value becomes 100; there is no
		// upper limit.
		if (rate < 100)
			rate = 100;
		BlinkRate = rate;
		// The rate is written through to currentuseW so that the window uses it and BlinkRate and
		// currentuseW.BlinkRate stay equal.
		this.currentuseW.BlinkRate = BlinkRate;
	}

	public void setCursorType(int cursortype) throws JposException {
		// CapCursorType is DISP_CCT_NONE after open, so this always throws unless a subclass changes the
		// capability.
		if (CapCursorType == LineDisplayConst.DISP_CCT_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapCursorType is DISP_CCT_NONE");
		}
		CursorType = cursortype;
	}

}
