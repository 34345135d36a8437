/*
 * Holds a SQL template and the condition and order fragments that fill its ${CONDITION} and
 * ${ORDER} slots. Keeps one most-recent-first history for each of the three parts, each capped at
 * HISTORY_NUM entries. The setters change the current parts, updateList or the addTo methods push
 * values into the histories, and read and write move all six values through the XmlSerializable
 * reader and writer.
 */
package jp.lanlanex.db.ui;

import java.util.ArrayList;
import java.util.List;

import jp.lanlanex.util.ColorText;
import jp.lanlanex.xml.serialize.SerializeReader;
import jp.lanlanex.xml.serialize.SerializeWriter;
import jp.lanlanex.xml.serialize.XmlSerializable;

import org.jdom.Element;

/**
* SQL発行用の構造体
* 
*/
public class SQLCommand implements XmlSerializable{
	/**
	 * Static and not final, so one cap is shared by every instance; a new value takes effect on
	 * the next insert into a history.
	 */
	public static int HISTORY_NUM = 40;
	protected String		body;
	protected String		condition;
	protected String		order;
	
	protected final List	bodyList = new ArrayList();
	protected final List	conditionList = new ArrayList();
	protected final List	orderList = new ArrayList();

	public SQLCommand(){}
	public SQLCommand( String body , String condition , String order ){
		this.body = body;
		this.condition = condition;
		this.order = order;
	}


	/**
	 * The condition is substituted first, so a condition that itself contains ${ORDER} is also
	 * filled by the second step. Example: body "SELECT * FROM t WHERE ${CONDITION} ORDER BY
	 * ${ORDER}" with condition "a=1" and order "id".
	 */
	public String getSQL(){
		String txt = body;
		txt = ColorText.replace( txt , "${CONDITION}" , condition );
		txt = ColorText.replace( txt , "${ORDER}" , order );
		return txt;
	}	
	public void set(String body,String condition,String order){
		setBody(body);
		setCondition(condition);
		setOrder(order);
	}

	public void setBody(String body) {
		this.body = body;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public void setOrder(String order) {
		this.order = order;
	}



	public String getBody() {
		return body;
	}
	public String getCondition() {
		return condition;
	}
	public String getOrder() {
		return order;
	}
	/**
	 * The history getters return the live lists, so edits made through them skip the move-to-front
	 * and cap rules of addExe.
	 */
	public List getBodyList() {
		return bodyList;
	}
	public List getConditionList() {
		return conditionList;
	}
	public List getOrderList() {
		return orderList;
	}


	public void addToBodyList(String body) {
		addExe( bodyList , body );
	}
	public void addToConditionList(String condition) {
		addExe( conditionList , condition );
	}
	public void addToOrderList(String order) {
		addExe( orderList , order );
	}	
	/**
	 * List.remove(Object) drops the first equal entry, the value goes to index 0, and the tail is
	 * trimmed to HISTORY_NUM. Example: [a, b, c] plus b gives [b, a, c]; with the cap at 40, a
	 * 41st distinct value drops the oldest.
	 */
	protected void addExe(List list,String obj){
		list.remove(obj);
		list.add(0,obj);
		while ( list.size() > HISTORY_NUM ){
			list.remove( list.size()-1 );
		}	
	}
	public void addToList(String body,String condition,String order){
		addExe(bodyList,body);
		addExe(conditionList,condition);
		addExe(orderList,order);
	}
	
	/**
	 * 現在の内容を履歴に反映
	 */
	public void updateList(){
		// A part that was never set is pushed as null.
		addToBodyList( body );
		addToConditionList( condition );
		addToOrderList( order );
	}


	@Override
	public void read(SerializeReader reader, Element ele) {
		body = (String)reader.readValue( ele , "body");
		condition = (String)reader.readValue( ele , "condition");
		order = (String)reader.readValue( ele , "order");
		// When the element holds no stored list, the existing history is kept; the three strings
		// are always overwritten with whatever readValue returns.
		replaceList( bodyList , (List)reader.readValue( ele , "bodyList") );
		replaceList( conditionList , (List)reader.readValue( ele , "conditionList") );
		replaceList( orderList , (List)reader.readValue( ele , "orderList") );
	}
	@Override
	public void write(SerializeWriter writer, Element ele) {
		writer.writeValue( ele , "body" , body );
		writer.writeValue( ele , "condition" , condition );
		writer.writeValue( ele , "order" , order );		
		writer.writeValue( ele , "bodyList" , bodyList );
		writer.writeValue( ele , "conditionList" , conditionList );
		writer.writeValue( ele , "orderList" , orderList );	
		
	}
	/**
	 * Copies into the final list rather than replacing it, so lists already handed out by the
	 * getters see the new contents.
	 */
	void replaceList( List target,List source ){
		if ( source == null )return;
		target.clear();
		target.addAll( source );
	}
}
