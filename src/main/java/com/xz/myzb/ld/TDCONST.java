package com.xz.myzb.ld;

/**
 * 游戏数据：地图、关卡、防御塔与怪物的属性、帮助文字，与 md 的完全相同（同为 576x640 的地图）。
 * 视图、Tower 和 Monster 都实现这个接口，直接读取这些常量。
 */
public interface TDCONST extends com.xz.myzb.md.TDCONST {
}
