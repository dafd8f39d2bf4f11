/*
 * Turns a tag markup string into one printer byte stream and hands it to WorkService.workThread as
 * a single WRITE command. parseText goes from each '<' to the next '>' and looks the tag up in the
 * table built by initMap. It writes that tag's bytes, then the text up to the following '<'. Rows
 * use tr and td tags: td widths set absolute positions for later cells, and a long first cell
 * wraps above and below its row. An exception sends its text to the constructor's handler.
 */
package com.beldavio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldavio.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class BlueToothPrint {
	
	private Map<String, Integer> map = new HashMap<String, Integer>();
	/**
	 * Used only to report failures, with what set to 100330 and the text under "err".
	 */
	private Handler handler = null;
	
	public BlueToothPrint(Handler hl) {
		handler = hl;
		initMap();

	}

	public void parseText(String str) {
		Bundle data = new Bundle();
		
		// tdWidth is the width from the last td tag; totalWidth sums the widths already placed in
		// the current row.
		int tdWidth = 0;
		int totalWidth = 0;
		
		// isFirstCol is set by tr and cleared once the first cell's text is written; noFirstCol
		// marks a later td whose text still needs a position.
		boolean isFirstCol = false;
		boolean noFirstCol = false;
		
		// Hold the unprinted tail of a wrapped first cell, its characters per line, and the lines
		// still owed at /tr.
		String firstColStr = null;
		int firstColCanShowCharCount = 0;
		int firstColShowRowCount = 0;
		
		// no tag or character gives more than three bytes per byte of markup (dividing/ gives 32 for
		// 11, a first column wrapped to one character a line adds a line break to each)
		byte[] resBytes = new byte[str.getBytes().length * 3 + 128];
		int cur = 0;
		// 初始化打印机
		int start = str.indexOf('<');
		// Markup with no '<' returns without writing or reporting anything; text before the first
		// tag is never written.
		if (start == -1) {
			return;
		}
		resBytes[cur++] = (byte) 0x1b;
		resBytes[cur++] = (byte) 0x40;
		
		resBytes[cur++] = (byte) 0x1C;
		resBytes[cur++] = (byte) 0x26;

		try {
			while ((start != -1)) {
				// A '<' with no closing '>' ends parsing, though the trailing line breaks are
				// still added.
				int end = str.indexOf('>', start + 1);
				if (end != -1) {
					String labelContent = str.substring(start + 1, end).trim();
					
					int value = 100;
					// Any tag starting with td takes its width from the rest, e.g. td30 gives 30.
					// A bare or non-numeric td falls back to 50, and value stays 100, so the tag
					// itself writes no bytes.
					if (labelContent.length() > 1 && labelContent.substring(0, 2).equals("td")) {
						
						try {
							tdWidth = Integer.parseInt(labelContent.substring(2));
						} catch (Exception e) {
							tdWidth = 50;
						}
						
						if(!isFirstCol) {
							noFirstCol = true;
						}else {
							totalWidth = tdWidth;
						}
						
					} else if (labelContent.length() > 0) {
						try {
							// For an unknown tag, map.get returns null and unboxing throws, so
							// value becomes 100 and nothing is written.
							value = map.get(labelContent);
						} catch (Exception e) {
							value = 100;
						}
					}
					
					switch (value) {
					case 1:// dh
						resBytes[cur++] = (byte) 0x1D;
						resBytes[cur++] = (byte) 0x21;
						resBytes[cur++] = (byte) 1;
						break;
					case 2:// dw
						resBytes[cur++] = (byte) 0x1D;
						resBytes[cur++] = (byte) 0x21;
						resBytes[cur++] = (byte) 0x10;
						break;
					case 3:// dwh
						resBytes[cur++] = (byte) 0x1D;
						resBytes[cur++] = (byte) 0x21;
						resBytes[cur++] = (byte) 0x11;
						break;
					case 4:// dividing
						byte[] dividing = "--------------------------------".getBytes("GBK");
						for (int i = 0; i < dividing.length; i++) {
							resBytes[cur++] = dividing[i];
						}
						break;
					case 5:// left
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x61;
						resBytes[cur++] = (byte) 0x00;
						break;
					case 6:// right
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x61;
						resBytes[cur++] = (byte) 0x02;
						break;
					case 7:// middle
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x61;
						resBytes[cur++] = (byte) 0x01;
						break;
					case 8:// bold
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x45;
						resBytes[cur++] = (byte) 0x01;
						break;
					case 9:// br
						resBytes[cur++] = (byte) 0x0D;
						resBytes[cur++] = (byte) 0x0A;	
						break;
					case 10: {// joint
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x61;
						resBytes[cur++] = (byte) 0x01;
						
						byte[] star = "**********".getBytes("GBK");
						for (byte b : star) {
							resBytes[cur++] = b;
						}
						break;
					}
					// All three closers write one shared sequence, which differs from dh only in
					// its last byte being 0.
					case 11:// /dh
					case 12:// /dw
					case 13:// /dwh
						resBytes[cur++] = (byte) 0x1D;
						resBytes[cur++] = (byte) 0x21;
						resBytes[cur++] = (byte) 0x00;
						break;
					// Alignment closers write nothing; the alignment holds until a later left,
					// right, middle, tr, joint or /joint tag.
					case 14:// /left
					case 15:// /right
					case 16:// /middle
						break;
					case 17:// /bold
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x45;
						resBytes[cur++] = (byte) 0x00;
						
						break;
					case 18:// tr
						// Same bytes as left, so each row starts from that alignment.
						resBytes[cur++] = (byte) 0x1b;
						resBytes[cur++] = (byte) 0x61;
						resBytes[cur++] = (byte) 0x00;
						isFirstCol = true;
						break;
					case 19:// /tr
						resBytes[cur++] = (byte) 0x0D;
						resBytes[cur++] = (byte) 0x0A;
						
						// print the remaining rows of the wrapped first column
						while (firstColShowRowCount > 0) {
							byte[] tdContent = firstColStr.getBytes("GBK");
							if (firstColShowRowCount > 1) {
								tdContent = firstColStr.substring(0, firstColCanShowCharCount).getBytes("GBK");
								firstColStr = firstColStr.substring(firstColCanShowCharCount);
							}
							for (byte b : tdContent) {
								resBytes[cur++] = b;
							}
							resBytes[cur++] = (byte) 0x0D;
							resBytes[cur++] = (byte) 0x0A;
							
							firstColShowRowCount --;
						}
						firstColStr = null;
						firstColCanShowCharCount = 0;
						firstColShowRowCount = 0;
						totalWidth = 0;
						
						break;
					case 20:
						break;
					case 21:// /td
						break;
					case 22: {// /joint
						byte[] star = "**********".getBytes("GBK");
						for (byte b : star) {
							resBytes[cur++] = b;
						}
						resBytes[cur++] = (byte) 0x0D;
						resBytes[cur++] = (byte) 0x0A;
						
						resBytes[cur++] = (byte) 0x1B;
						resBytes[cur++] = (byte) 0x61;
						resBytes[cur++] = (byte) 0x00;
						
						break;
					}
					default:// text
						break;
					}

					// Only text before the next '<' is written, so text after the last tag is
					// dropped.
					start = str.indexOf('<', end + 1);
					if (start != -1) {
						String tempContent = str.substring(end + 1, start).trim();
						if (tempContent.length() != 0) {
							byte[] content = tempContent.getBytes("GBK");
							if (noFirstCol) {
								// ESC $: absolute horizontal position of the cell
								resBytes[cur++] = (byte) 0x1B;
								resBytes[cur++] = (byte) 0x24;
								
								int tdOffSet;
								if(isNumber(tempContent)){
									// Numeric text uses 12 per character, other text 24. For
									// tdWidth 30, totalWidth 50 and text 12.5: (115/12 - 4)*12/2 =
									// 30, plus (int)(192/24)*24 = 192, gives 222. For non-numeric
									// abc: (115/24 - 3)*24/2 = 12, plus 192, gives 204.
									tdOffSet = ((int)(tdWidth * 3.84)/12 - tempContent.length())*12/2 + 
											(int)(totalWidth * 3.84/24) * 24;
									
								}else {
									tdOffSet = ((int)(tdWidth * 3.84)/24 - tempContent.length())*24/2 + 
											(int)(totalWidth * 3.84/24) * 24;
								}
										
								
								totalWidth += tdWidth;
								// Low byte first, then high byte; 222 gives 222 and 0.
								resBytes[cur++] = (byte) (tdOffSet%256 & 0xff);
								resBytes[cur++] = (byte) (tdOffSet/256 & 0xff);
								
								noFirstCol = false;
							}
							
							if (isFirstCol) {
								
								int count = tempContent.length();
								// With tdWidth 25, (int)(96/24) gives 4 characters a line, and 10
								// characters need (10+3)/4 = 3 lines.
								firstColCanShowCharCount = Math.max(1, (int) (tdWidth * 3.84 / 24));//24Dot
								firstColShowRowCount = (count + firstColCanShowCharCount -1) /firstColCanShowCharCount;
								if(firstColShowRowCount > 1) {
									
									content = tempContent.substring(0, firstColCanShowCharCount).getBytes("GBK");
									// About half of the extra lines go above the row. For 3 lines
									// brCount is 1, so ABCD prints on its own line, EFGH shares
									// the row with the other cells, and IJ is kept for /tr.
									int brCount = (firstColShowRowCount - 1) / 2;
									firstColShowRowCount -= brCount + 1;
									while(brCount > 0) {
										for (byte b : content) {
											resBytes[cur++] = b;
										}
										resBytes[cur++] = (byte) 0x0D;
										resBytes[cur++] = (byte) 0x0A;
										brCount --;
										tempContent = tempContent.substring(firstColCanShowCharCount);
										content = tempContent.substring(0, firstColCanShowCharCount).getBytes("GBK");
									}
									tempContent = tempContent.substring(firstColCanShowCharCount);
									firstColStr = tempContent;
								} else {
									firstColShowRowCount = 0;
								}
								
								isFirstCol = false;
							}
							
							for (byte b : content) {
								resBytes[cur++] = b;
							}
						}
					}
				} else {
					break;
				}
			}
			resBytes[cur++] = (byte) 0x0D;
			resBytes[cur++] = (byte) 0x0A;
			
			resBytes[cur++] = (byte) 0x0D;
			resBytes[cur++] = (byte) 0x0A;
			
			resBytes[cur++] = (byte) 0x0D;
			resBytes[cur++] = (byte) 0x0A;
			
			// intpara1 and intpara2 carry offset 0 and cur, the count of bytes actually written
			// into the larger buffer.
			data.putByteArray("bytespara1", resBytes);
			data.putInt("intpara1", 0);
			data.putInt("intpara2", cur);
			WorkService.workThread.handleCmd(WorkThread.WRITE, data);
			Log.d("printing data...");
		} catch (Exception e) {
			// Any exception before the write reports its text, and nothing is sent.
			Bundle bundle = new Bundle();
			bundle.putString("err", e.toString());
			Message msg = Message.obtain();
			msg.setData(bundle);
			msg.what = 100330;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Accepts only digits, '-' and '.': -3.50 is numeric, 3,50 is not, and empty text is not.
	 */
	private boolean isNumber(String str){
		int count = str.length();
		if(str == null || count == 0)
			return false;
		else {
			for(int i=0; i<count; i++){
				char temp = str.charAt(i);
				if( (temp<='9' && temp>='0') || temp == '-' || temp == '.')
					continue;
				else return false;
			}
			return true;
		}
	}

	/**
	 * Keys are matched exactly after trimming, so self-closing tags need the slash as written: br/
	 * matches but br / does not.
	 */
	private void initMap() {
		map.put("dh", 1);
		map.put("dw", 2);
		map.put("dwh", 3);
		map.put("dividing/", 4);
		map.put("left", 5);
		map.put("right", 6);
		map.put("middle", 7);
		map.put("bold", 8);
		map.put("br/", 9);
		map.put("joint", 10);
		map.put("/dh", 11);
		map.put("/dw", 12);
		map.put("/dwh", 13);
		map.put("/left", 14);
		map.put("/right", 15);
		map.put("/middle", 16);
		map.put("/bold", 17);
		map.put("tr", 18);
		map.put("/tr", 19);
		map.put("td", 20);
		map.put("/td", 21);
		map.put("/joint", 22);
	}

}
