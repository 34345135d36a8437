package com.telvifen.cubism.view.context.action;

/**
 * ContextAction のカテゴリCです。
 *
 */
public interface ContextActionC extends ContextAction
{

}
