package com.telvifen.cubism.view.context.action;

/**
 * ContextAction のカテゴリDです。
 *
 */
public interface ContextActionD extends ContextAction
{

}
