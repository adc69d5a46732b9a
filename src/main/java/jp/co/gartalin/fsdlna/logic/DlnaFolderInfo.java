package jp.co.gartalin.fsdlna.logic;

/**
 * マルチメディアフォルダの情報を取得するためのインタフェースです。
 * 
 * 
 */
public interface DlnaFolderInfo extends DlnaObjectInfo {

}
