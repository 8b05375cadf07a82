/*
 * Bit helpers that test, clear or set one bit of an int, plus a shared random index source and a
 * shift check.
 */
package com.solneto.utils;

import java.util.Random;

/**
 * 功能：数学计算有关的工具类
 *
 */

public class MathUtil {

    /**
     * 获取数字的对应的标志位
     *
     * @param num
     * @param index 从低到高 开始 0
     */

    public static boolean get_n(int num, int index) {

        if (index >= 0) {
            // For num 6 (binary 110) and index 1, (6 >> 1) & 1 is 1, so the result is true; a
            // negative index always gives false.
            int sign = (num >> index) & 0x0001;
            if (sign == 1)
                return true;
        }

        return false;
    }

    /**
     * Clears bit index: 6 with index 1 gives 6 & ~2 = 4. Java masks shift counts to five bits, so
     * index 33 acts like index 1.
     */
    public static int set_n_0(int num, int index) {
        if (index >= 0) {
            int temp = 1;
            temp = temp << index;
            temp = ~temp;
            num = num & temp;
        }
        return num;
    }

    // 负的index返回0
    public static int set_n_1(int num, int index) {
        if (index >= 0) {
            int temp = 1;
            temp = temp << index;
            num = num | temp;
        } else {
            num = 0;
        }
        return num;
    }

    private static Random random;

    public static int getRandomNum(int range) {
        if (random == null) random = new Random();
        // range must be positive or nextInt throws; the result runs from 0 to range - 1.
        return random.nextInt(range);
    }

    public static boolean verifyData(int num1, int num2, int res) {
        // For num1 3 and num2 2, 3 << 2 is 12, so only res 13 matches.
        int temp = (num1 << num2) + 1;
        return temp == res;
    }
}
