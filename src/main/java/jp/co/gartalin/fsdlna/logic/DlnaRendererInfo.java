package jp.co.gartalin.fsdlna.logic;

/**
 * Rendererの情報を取得するためのインターフェースです
 * 
 * 
 */
public interface DlnaRendererInfo extends DlnaDeviceInfo {
}
