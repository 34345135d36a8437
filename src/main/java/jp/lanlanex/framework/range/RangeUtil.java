/*
 * Builds a nested Range tree from a map of parameter IDs to sample values by evaluating a default
 * value at every combination of those values. createWithParams turns each map entry into a list of
 * Bounds, drops empty lists, sorts the IDs and seeds a ParamMap with copies of any constant
 * parameters. buildRange then takes one ID per level, fixes each of its values in that shared
 * ParamMap and recurses, so each leaf is defRange evaluated at one full combination. replaceParam
 * returns a copy of a pivot tree in which one target ID is swapped for another.
 */
package jp.lanlanex.framework.range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.lanlanex.framework.ID.Param;
import jp.lanlanex.framework.IParam;
import jp.lanlanex.framework.param.ParamDouble;
import jp.lanlanex.graphics.interpolate.IInterpolatable;
import jp.lanlanex.graphics.interpolate.InterpolateException;
import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.DumpUtil;
import jp.lanlanex.util.StrictMode;

/**
 * {@link Range}のバルクオペレーションを実現するUtil.
 *
 */
public class RangeUtil {

	private static boolean debug = false;
	static {
		if (debug && DebugFlags.isDebug()) {
			System.out.println(" < DEBUG : jp.lanlanex.framework.range.UtRange > ");
		}
	}

	/**
	 * Plain ParamLookup backed by a HashMap; a single instance is shared and overwritten across
	 * the whole recursive build, and unknown IDs give null.
	 */
	static class ParamMap
	implements ParamLookup {

		HashMap map = new HashMap();

		public void put(Param id, IParam value) {
			map.put(id, value);
		}

		public IParam getParam(Param id) {
			return (IParam) map.get(id);
		}

		public void dump() {
			DumpUtil.dump(map);
		}
	}

	/**
	 * {@link Param} : {@link ArrayList}<{@link Bound}> の構成で整理されたデータから
	 * １つの{@link Range}をビルドする。
	 */
	public static IInterpolatable create(HashMap map,
			IInterpolatable defRange)
	throws InterpolateException {
		return createWithParams(map, defRange, null);
	}

	/**
	 * @param constMap
	 *            Rangeのベイク時に定数参照が継承される
	 */
	public static IInterpolatable createWithParams(
			HashMap map, IInterpolatable defRange,
			HashMap<Param, IParam> constMap)
	throws InterpolateException {
		/**
		 * マップを列挙
		 */
		Set set = map.keySet();
		ArrayList ids = new ArrayList(set);

		/**
		 * BoundHolder配列をBoundのリストに置き換える
		 */
		for (Iterator i = ids.iterator(); i.hasNext();) {
			Param id = (Param) i.next();
			Object bh = map.get(id);
			// Entries given as BoundHolder arrays become lists of their Bounds. The enabled flag
			// is not consulted, so disabled holders are kept too.
			if (bh instanceof BoundHolder[]) {
				ArrayList al = new ArrayList();

				BoundHolder[] bhs = (BoundHolder[]) bh;
				for (int k = 0; k < bhs.length; k++) {
					al.add(bhs[k].getBound());
				}

				// The caller's map is modified in place.
				map.put(id, al);
			}
		}

		if (debug) {
			System.out.printf("------------- dump create range "
					+ "------------"
					+ "\t\t\t\t\t@@UtRange\n");
		}

		/**
		 * 空のリストを持つIDを取り除く。
		 */
		for (Iterator i = ids.iterator(); i.hasNext();) {
			Param id = (Param) i.next();

			Object value = map.get(id);
			// Every value must now be an ArrayList of Bound; any other type fails the cast here.
			ArrayList vList = (ArrayList) value;

			if (debug) {
				System.out.println("id : " + id);
			}
			for (Bound b : (ArrayList<Bound>) vList) {
				if (debug) {
					System.out.println("\tb : " + b);
				}
			}
			if (vList.size() == 1) {
				continue;
			}

			// Empty entries are dropped from the ID list only, and the map keeps them.
			if (vList.size() == 0) {
				i.remove();
			}
		}

		if (debug) {
			DumpUtil.dump(ids);
		}
		// Sorting fixes the nesting order: the first ID in Param's natural order becomes the
		// outermost Range.
		Collections.sort(ids);

		/**
		 * 生成
		 */
		ParamMap pmap = new ParamMap();
		if (constMap != null) {
			// Constants are copied in first, so every leaf evaluation sees them next to the values
			// buildRange fixes.
			copyParams(constMap, pmap);
		}

		IInterpolatable ip = buildRange(ids, map, defRange,
				pmap);
		if (StrictMode.enabled) {
			verify(ip);
		}
		return ip;
	}

	private static void copyParams(
			HashMap<Param, IParam> constMap,
			ParamMap toMap) {
		// Any failure while copying is printed and stops the loop, leaving the remaining constants
		// out.
		try {
			Iterator<Param> i = constMap.keySet().iterator();
			while (i.hasNext()) {
				Param key = i.next();
				IParam f = constMap.get(key);
				IParam c = (IParam) f.deepClone();
				toMap.put(key, c);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@link #createWithParams(HashMap, IInterpolatable, HashMap)}から呼ばれ、{@link Range}を再帰的にビルドする。
	 *
	 * @param pmap
	 *            ビルド中のパラメータ値。ひとつ下の階層に送る。
	 */
	static IInterpolatable buildRange(ArrayList ids, HashMap map,
			IInterpolatable defRange, ParamMap pmap)
	throws InterpolateException {

		/**
		 * 再帰の終点。 処理すべきIDがなくなったら、既定値を補間した結果を返す。
		 */
		if (ids.size() == 0) {
			// Once every ID is fixed, a Range default is resolved non-strictly, so values outside
			// its ranges clamp to its end pivots. A non-Range default is returned through
			// deepClone.
			if (defRange instanceof Range) {
				Range def = (Range) defRange;
				IInterpolatable intp = def.getInterpolated(pmap, false);

				if (intp == null) {
					def.getInterpolated(pmap, false);
					throw new RuntimeException("Illegal State");
				}

				return intp;

			} else {
				return (IInterpolatable) defRange.deepClone();
			}
		}

		/**
		 * カーソルを処理する
		 */
		Param id = (Param) ids.get(0);

		// With ids [a, b], a → {0, 1} and b → {0, 5, 10}, this builds an a-Range of 2 pivots, each
		// a b-Range of 3 leaves, 6 leaves in all.
		double[] values = getValues(map, id);
		IInterpolatable[] rgns = new IInterpolatable[values.length];

		// The remaining IDs are copied once, and every value of this ID recurses with that same
		// shorter list.
		ArrayList newIds = (ArrayList) ids.clone();
		newIds.remove(id);

		for (int i = 0; i < rgns.length; i++) {
			final double value = values[i];
			// pmap is shared, so this entry stays set during the recursive call and is overwritten
			// by the next value.
			pmap.put(id, new ParamDouble(id, value));

			rgns[i] = buildRange(newIds, map, defRange, pmap);

			if (rgns[i] == null) {
				throw new RuntimeException("Illegal State");
			}
		}

		/**
		 * Rangeの生成
		 */
		Range r = new Range(id);
		r.setAllPivots(values, rgns);
		return r;
	}

	static double[] getValues(HashMap map, Param id) {
		// Missing or empty lists throw. Values keep list order, which becomes the bounds order of
		// the built Range.
		ArrayList list = (ArrayList) map.get(id);
		if (list == null || list.size() == 0) {
			throw new RuntimeException("Not Implemented");
		}

		double[] values = new double[list.size()];
		for (int i = 0; i < values.length; i++) {
			Bound b = (Bound) list.get(i);
			double v = b.getValue();
			values[i] = v;
		}

		return values;
	}

	static void verify(IInterpolatable rgn) {
		// Walks the whole tree and throws on any null leaf; leaves that are not a Range are not
		// inspected further.
		if (rgn instanceof Range) {
			Range r = (Range) rgn;
			IInterpolatable[] pivots = r.getAllPivots();
			for (int i = 0; i < pivots.length; i++) {
				verify(pivots[i]);
			}

		} else {
			if (rgn == null) {
				throw new RuntimeException("Illegal State");
			}
		}
	}

	/**
	 * pivotsを複製し、srcIDを対象とするRangeのIDをtargetIDに置き換えて返す。
	 */
	public static IInterpolatable[] replaceParam(
			IInterpolatable[] pivots, Param srcID,
			Param targetID) {
		IInterpolatable[] rPivots = new IInterpolatable[pivots.length];
		for (int i = 0; i < rPivots.length; i++) {
			// Each pivot goes through deepClone first, and the renaming then runs on those
			// results.
			rPivots[i] = (IInterpolatable) pivots[i].deepClone();
		}
		replaceParamIn(rPivots, srcID, targetID);
		return rPivots;
	}

	private static void replaceParamIn(IInterpolatable[] pivots,
			Param srcID, Param targetID) {

		for (int i = 0; i < pivots.length; i++) {
			IInterpolatable interpolatable = pivots[i];
			if (interpolatable instanceof Range) {
				Range r = (Range) interpolatable;
				// Children are handled before the range itself, through every pivot and not only
				// the first. A Range without a target ID throws in getTargetParamID.
				replaceParamIn(r.pivots, srcID, targetID);

				if (r.getTargetParamID().equals(srcID)) {
					r.setTargetParamID(targetID);
				}
			}
		}
	}
}
