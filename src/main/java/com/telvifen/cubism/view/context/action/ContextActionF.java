package com.telvifen.cubism.view.context.action;

/**
 * ContextAction のカテゴリFです。
 *
 */
public interface ContextActionF extends ContextAction
{

}
