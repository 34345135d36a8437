package com.telvifen.cubism.view.context.action;

/**
 * ContextAction のカテゴリEです。
 *
 */
public interface ContextActionE extends ContextAction
{

}
