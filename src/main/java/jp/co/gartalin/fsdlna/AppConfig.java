package jp.co.gartalin.fsdlna;

/**
 * アプリケーション設定用Enum.
 */
public enum AppConfig {
    
    /**
     * ダウンロード機能.
     * 
     * <p>true = ダウンロードを実行可、false = ダウンロードを実行不可</p>
     */
    DownLoad(false),
    
    /**
     * コピー機能.
     * 
     * <p>true = コピーを実行可、false = コピーを実行不可</p>
     */
    Copy(false),
    
    /**
     * ソート機能.
     * 
     * <p>true = ソートを実行可、false = ソートを実行不可</p>
     */
    Sort(false);
    
    //===============================
    // Model.
    //===============================
    /** 機能サポートフラグ. */
    private boolean mEnable;
    
    
    //===============================
    // Method.
    //===============================
    /**
     * Private constructor.
     * 
     * @param enable 機能サポートの有無
     */
    private AppConfig(boolean enable) {
        // Each flag is fixed per constant and has no setter, so support() never changes at
        // runtime. All three are currently false.
        this.mEnable = enable;
    }
    
    /**
     * 機能の設定を取得する.
     * 
     * @return 機能サポートフラグ
     */
    public boolean support() {
        return this.mEnable;
    }
}
