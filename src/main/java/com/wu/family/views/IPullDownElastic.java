package com.wu.family.views;

import android.view.View;
import android.view.animation.Animation;

/**
 * 当前类注释:pullDownElastic的接口，定义需要设置的方法。这里还是将项目应用中需要设置和动态改变的参数用接口表示 <br>
 * 项目名：FamilyTribes2 
 */
public interface IPullDownElastic
{
    /** 松开刷新状态 **/
    int RELEASE_To_REFRESH = 0; 
    /** 下拉刷新 **/
    int PULL_To_REFRESH = 1;
    /** 刷新中 **/
    int REFRESHING = 2; 
    /** 下拉完毕状态 **/
    int DONE = 3;

    /**
     * 获取当前弹性布局所在View
     */
    View getElasticLayout();

    /**
     * 获取弹性布局的高度
     */
    int getElasticHeight();

    /**
     * 改变弹性布局的状态，弹性状态改变之后会发生状态的动画
     * 
     * @param elastic_now 改变为现在的哪种状态具体请见该接口定义的常量
     * @param hasAnimation 改变弹性状态是否需要动画，如果无动画则即时改变
     */
    void changeElasticState(int elastic_now, boolean hasAnimation);
    /**
     * 设置提示文本
     * 
     * @param text
     */
    void setTips(String text);
    /**
     * 设置上次刷新时间
     * @param text
     */
    void setLastUpdateText(String text);
    /**
     * 显示进度圈
     * 
     */
    void showProgressBar(int visibility);
    /**
     * 显示“上次更新”状态
     * 
     * @param visibility
     */
    void showLastUpdate(int visibility);
    /**
     * 显示小箭头
     * 
     * @param visibility
     *            显示模式 View.VISIBLE <br>
     *            隐藏模式 View.GONE
     */
    void showArrow(int visibility);
    /**
     * 开始动画
     * @param animation 动画对象
     */
    void startAnimation(Animation animation);
    /**
     * 清除动画
     */
    void clearAnimation();
}
