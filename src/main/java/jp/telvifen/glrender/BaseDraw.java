/*
 * Abstract base for mesh drawers, holding shared render settings (premultiplied flag, color,
 * alpha, culling, a 4x4 matrix) that subclasses read in draw.
 */
package jp.telvifen.glrender;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDraw 
{
	protected boolean premultiplied = true;
	

	protected int textureId = -1;

	public abstract void draw(int no, int count, short[] indices, float[] vertices,
			float[] uv, float opacity,int blend_mode);


	protected int divisions = 32;
	protected float alpha = 1;

	protected float colorR = 1,colorG=1,colorB=1;
	protected boolean culling=false;

	protected float[] matrix=new float[16]; 


	public void setCulling(boolean b)
	{
		culling=b;
	}
	
	/**
	 * Arrays not exactly 16 long are ignored, leaving the previous matrix; values are narrowed to
	 * float in the given order.
	 */
	public void setMatrix(double[] mat)
	{
		if(mat.length!=16){
			return;
		}
		for(int i=0;i<16;i++){
			matrix[i]=(float)mat[i];
		}
	}
	
	protected List<Object> drawables=new ArrayList<Object>();

	public void onBegin()
	{}
}
