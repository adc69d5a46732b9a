package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaServiceException;

/**
 * 各種モジュールの基底クラス。 モジュールによって区別される
 * 各種情報へのアクセスを管理する。
 */
public abstract class AbstractDaoModule {
    /** 所属するサービス */
    protected final AbstractDlnaService mService;

    /**
     * モジュ`ルを初期化する。
     * @param service 通信
     */
    public AbstractDaoModule(AbstractDlnaService service) {
        mService = service;
    }

    /**
     * モジュ`ルを{う。
     * @throws DlnaServiceException Dlna通信エラ`
     */
    public abstract void openModule() throws DlnaServiceException;
    /**
     * モジュ`ルを{じる。
     * @throws DlnaServiceException Dlna通信エラ`
     */
    public abstract void closeModule() throws DlnaServiceException;
    
    /**
     * G数の比^をする。 
     * このとき、null?となるG数は同じ物として示す。
     * @param <T> 比^するG数の型
     * @param arg1 変数
     * @param arg2 比^する{数
     * @return 同じなら真
     */
    protected static <T> boolean equals(T arg1, T arg2) {
        // Same reference, including both being null, counts as equal without calling equals.
        if (arg1 == arg2) {
            return true;
        } else if (arg1 == null) {
            // arg2 is never null here, because both-null returned above, so this yields false.
            return (arg2 == null);
        } else {
            // arg1 is non-null, so arg1's equals decides; an asymmetric equals in T makes the
            // argument order matter.
            return arg1.equals(arg2);
        }
    }
}
