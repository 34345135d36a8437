package jp.telvifen.euclid.prototype.runtime.collada;

import jp.telvifen.euclid.prototype.runtime.math.Matrix;

/**
 * COLLADA のスキン（頂点とボーンの対応と重み）。
 */
public class SkinData {
    /** メッシュをバインドした時点のオブジェクト空間の変換 */
    public Matrix bindShapeMatrix;
    /** スキンが使うボーンの番号 */
    public int[] jointIndices;
    /** ボーンごとの逆バインド行列 */
    public Matrix[] inverseBindMatrices = new Matrix[0];
    /** 重みの値の表 */
    public float[] weights;
    /** vertex_weights の入力（JOINT, WEIGHT など）の数 */
    public int inputCount;
    /** 頂点ごとに割り当てたボーンの数 */
    public int[] vertexJointCounts;
    /** 頂点ごとの（ボーン番号, 重みの番号）の並び */
    public int[] vertexWeightIndices;
}
