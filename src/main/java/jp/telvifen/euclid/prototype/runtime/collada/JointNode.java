package jp.telvifen.euclid.prototype.runtime.collada;

import jp.telvifen.euclid.prototype.runtime.math.Matrix;

/**
 * COLLADA のボーン（JOINT ノード）一つ。ツリーは平らな配列にも並べられ、index がその位置。
 */
public class JointNode {
    /** XML の id 属性 */
    public String id;
    /** XML の name 属性 */
    public String name;
    /** スキンが参照する sid 属性 */
    public String sid;
    /** 親の配列上の位置（根は -1） */
    public int parentIndex = -1;
    /** 配列上の位置 */
    public int index;
    /** 親に対する変換 */
    public Matrix matrix;
    /** 子のボーン */
    public JointNode[] children = new JointNode[0];

    @Override
    public String toString() {
        // Debug text only. A root shows parent=-1, and children are not listed.
        return "JointNode(" + index + " " + name + " parent=" + parentIndex + ")";
    }
}
