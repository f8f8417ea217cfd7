/*
 * Provides reusable CTBoolean true and false instances for chart XML, and converts AWT colors to
 * red, green and blue byte triples.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.awt.Color;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;

/**
 * chart工具类
 */
public final class DWPoiChartUtil {
    /**
     * CTBoolean 复用实例
     */
    public static final CTBoolean CT_BOOLEAN_TRUE = CTBoolean.Factory.newInstance();
    /**
     * CTBoolean 复用实例
     */
    public static final CTBoolean CT_BOOLEAN_FALSE;

    static {
        // Both shared instances get their values once, when the class loads.
        CT_BOOLEAN_TRUE.setVal(true);
        CT_BOOLEAN_FALSE = CTBoolean.Factory.newInstance();
        CT_BOOLEAN_FALSE.setVal(false);
    }

    /**
     * java.awt.Color -> [红,绿,蓝] byte 数组  默认黑色
     *
     * @param color java.awt.Color
     * @return byte[]
     */
    public static byte[] getColorByte(Color color) {
        color = color == null ? Color.BLACK : color;
        // Alpha is dropped, and the byte cast keeps the bit pattern. A channel of 200 becomes -56,
        // and null yields {0, 0, 0}.
        return new byte[]{(byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue()};
    }
}
