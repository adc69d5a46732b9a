/*
 * Always creates a new instance of the one service implementation imported here.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.twonky.TwonkyDlnaService;

public class Configration {
	public static DlnaService createService() {
		return new TwonkyDlnaService();
	}
}
