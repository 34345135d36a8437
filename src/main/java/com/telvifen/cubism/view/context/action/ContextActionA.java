package com.telvifen.cubism.view.context.action;

/**
 * ContextAction のカテゴリA
 *
 */
public interface ContextActionA extends ContextAction
{

}
