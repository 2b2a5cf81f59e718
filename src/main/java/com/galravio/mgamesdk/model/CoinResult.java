/*
 * Holds two string fields, cost_floober and total_floober, filled from a JSON balance reply.
 */
package com.galravio.mgamesdk.model;

/**
 * 平台游戏币余额查询的返回
 */
public class CoinResult {
    public String cost_floober;
    public String total_floober;
}
