/*
 * Scales a byte count into the largest 1024-based unit that keeps it below 1024 and formats it
 * with that unit's decimal places, e.g. 1536 gives "1.5KB" and 500 gives "500Byte".
 */
package jp.co.gartalin.fsdlna.ui;

import java.util.Locale;

/**
 * バイト値表示用クラス<br />
 * 
 */
public class ByteSize {

    public enum ByteSizeUnit {
        Byte(0), 
        KB(1), 
        MB(1), 
        GB(1), 
        TB(1), 
        PB(1);
        /**
         * Digits after the decimal point in toString: none for Byte, one for the others.
         */
        int mDecimalPoint;
        ByteSizeUnit(int point) {
            this.mDecimalPoint = point;
        }
    }

    private float dividedSize;
    private ByteSizeUnit unit;

    /**
     * コンストラクタ
     * 
     * @param size バイト数
     */
    ByteSize(long size) {

        this.dividedSize = size;

        // Divides by 1024 once per unit passed; negative sizes stop at Byte.
        for (ByteSizeUnit work : ByteSizeUnit.values()) {
            if (dividedSize < 1024) {
                this.unit = work;
                break;
            }
            this.dividedSize = this.dividedSize / 1024;
        }
    }

    /**
     * 文字列変換
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The decimal separator follows the device's default locale.
        return String.format(Locale.getDefault(), "%." + this.unit.mDecimalPoint + "f%s", this.dividedSize,
                this.unit);
    }
    
    /**
     * バイトサイズを適切な桁に整形します。<br />
     * 呼び出し回数が多い場合は、明示的にインスタンスを生成してください。
     * @param byteSize 任意のバイトサイズ
     * @return バイトサイズ表示テキスト
     */
    public static String textOf(long byteSize) {
        return new ByteSize(byteSize).toString();
    }
}
