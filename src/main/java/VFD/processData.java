/*
 * Holds one piece of display text with its start position, group id and its blink, reverse, show
 * and full-width flags. The constructor takes the row before the column.
 */
package VFD;

class  processData{//input string for VFD
	String signalST ;
	boolean blinkflag;
	boolean reverseflag;
	int startColumn;//position
	int startRow;
	int groupid;
	boolean showFlag;
	boolean fullwidthFlag;
	public processData(String inputST,boolean blink,boolean reverse,int startR,int startC,int id,boolean show,boolean fullwidth) {
		signalST = inputST;
		blinkflag =blink;
		reverseflag = reverse;
		startRow = startR;
		startColumn = startC;
		groupid= id;
		showFlag = show;
		fullwidthFlag = fullwidth;
	}
}
