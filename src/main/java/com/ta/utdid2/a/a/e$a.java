package com.ta.utdid2.a.a;

/**
 * 密钥状态表（e 使用）
 */
public class e$a {
    int[] state = new int[256];
    int x;
    int y;
}
