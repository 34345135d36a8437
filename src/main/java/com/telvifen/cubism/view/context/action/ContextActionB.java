package com.telvifen.cubism.view.context.action;

/**
 * ContextAction のカテゴリBです。
 *
 */
public interface ContextActionB extends ContextAction
{

}
