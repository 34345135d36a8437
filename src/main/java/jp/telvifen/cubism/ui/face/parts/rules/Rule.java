package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * A rule added to a part definition (Part2): where the part lies and how it looks relative to
 * other parts, which are named by their part names.
 */
public interface Rule
{
}
