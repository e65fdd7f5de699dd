package com.dormetro.xiaohua.activity;

/**
 * 标记接口：实现它的界面和工具类同属本应用
 */
public interface Constants {
}
