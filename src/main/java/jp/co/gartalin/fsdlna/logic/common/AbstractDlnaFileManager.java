package jp.co.gartalin.fsdlna.logic.common;

import android.content.Intent;

import java.util.List;

import jp.co.gartalin.fsdlna.logic.AsyncCallback;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.ObservableList;

/**
 * コンテンツマネ`ジャの基底クラス。
 * 全てのコンテンツ情報を管理する。
 */
public abstract class AbstractDlnaFileManager extends AbstractDaoModule
{
    /**
     * モジュ`ルを初期化する。
     * @param service 通信
     */
    public AbstractDlnaFileManager(AbstractDlnaService service) {
        // The service is kept in mService for subclasses. This class adds no state of its own, so
        // the content lists, the current server, folder and renderer, and the download, move, copy
        // and delete tasks all live in the subclass that implements the abstract methods below.
        // Each of those task methods receives the task info and a callback, and the subclass must
        // report the outcome through that callback.
        super(service);
    }

    /**
     * インテントからコンテンツ情報を取得する。
     * @param intent 再生要求のインテント
     * @return 音楽や映像オブジェクト情
     */
    public abstract DlnaContentInfo parsePlayIntent(Intent intent);

    /**
     * ダウンロ`ドI理を実行する。
     * 
     * @param srcFiles ダウンロ`ドファイル
     * @param taskInfo ダウンロ`ドI理を管理
     * @param callback 非同期I理コ`ルバック
     * @throws DlnaServiceException Dlnaサ`ビス例外
     */
    public abstract void download(List<DlnaContentInfo> srcFiles, BasicDlnaTaskInfo taskInfo,
            AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException;

    /**
     * コンテンツI理
     * 
     * @param srcFiles このファイルを移
     * @param taskInfo コンテンツ移I理を管理
     * @param callback 非同期I理コ`ルバック
     * @throws DlnaServiceException Dlna通信エラ`例外
     */
    public abstract void move(List<DlnaContentInfo> srcFiles,
            BasicDlnaTaskInfo taskInfo, AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException;

    /**
     * コンテンツをコピーする。
     * 
     * @param srcFiles このファイルをコピ`
     * @param taskInfo コンテンツコピ`I理を管理
     * @param callback 非同期I理コ`ルバック
     * @throws DlnaServiceException Dlna通信エラ`例外
     */
    public abstract void copy(List<DlnaContentInfo> srcFiles,
            BasicDlnaTaskInfo taskInfo, AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException;

    
    /**
     * コンテンツを削除する。
     * @param srcFiles 削除対象フォルダ
     * @param taskInfo コンテンツ削除I理を管理
     * @param callback 非同期I理コ`ルバック
     * @throws DlnaServiceException Dlna通信エラ`例外
     */
    public abstract void delete(List<DlnaContentInfo> srcFiles,
        BasicDlnaTaskInfo taskInfo, AsyncCallback<DlnaTaskInfo> callback)
        throws DlnaServiceException;

    
    /**
     * 接続済の情
     * @return  サ`バ情
     */
    public abstract ObservableList<DlnaServerInfo>getServerList();
    /**
     * 今、_いているフォルダの情を取得する。
     * @return コンテンツのパスなど
     */
    public abstract DlnaFolderInfo getCurrentFolder();
    /**
     * 今、開いているフォルダのコンテンツ一覧を取得する。
     * @return コンテンツ一覧
     */
    public abstract ObservableList<DlnaObjectInfo>getContentList();
    /**
     * 今、_いているフォルダまでのパスを取得する。
     * @return パスの情
     */
    public abstract List<DlnaFolderInfo> getCurrentPath();


    /**
     * 今、_いているレンダラに直接する。
     * @param renderer レンダラ
     * @throws DlnaServiceException レンダラが接続できないときのエラ`
     */
    public abstract void setCurrentRenderer(DlnaRendererInfo renderer) throws DlnaServiceException;
    /**
     * 現在のレンダラの情を取得する。
     * @return レンダラの情
     */
    public abstract DlnaRendererInfo getCurrentRenderer();
    /**
     * 接続済のレンダラの情を取得する。
     * @return レンダラ一覧
     */
    public abstract ObservableList<DlnaRendererInfo> getRendererList();

    /**
     * 接続済のサ`バ情からサ`バを直接する。
     * @param server サ`バ情
     * @param doReload {rデ`タを取得する
     * @throws DlnaServiceException サ`バと通hができないときの例外
     */
    public abstract void setCurrentServer(DlnaServerInfo server, boolean doReload) 
            throws DlnaServiceException;
    /**
     * 接続済のサ`バ情からサ`バを直接する。
     * @param server サ`バ情
     * @param doReload {rデ`タを取得する
     * @throws DlnaServiceException サ`バと通hができないときの例外
     */
    public abstract void setCurrentServerRoot(DlnaServerInfo server, boolean doReload) 
            throws DlnaServiceException;
    /**
     * 現在のフォルダを設定する。
     * @param folder     フォルダ
     * @param doReload   trueなら{rデ`タを取得する
     * @throws DlnaServiceException サ`バと通hができないときの例外
     */
    public abstract void setCurrentFolder(DlnaFolderInfo folder, boolean doReload) 
            throws DlnaServiceException;

    /**
     * 現在のフォルダのデータを再取得する。
     */
    public abstract void reloadCurrentFolder();
    
    /**
     * 通信処理を取り止める。
     */
    public abstract void stopLoading();
    
    /**
     * 現在のサーバ情報を取得する。
     * @return 現在のサーバ情報
     */
    public abstract DlnaServerInfo getCurrentServer(); 
    
}
