package com.android.clues.bl;

import com.android.framework.DataTable;
import com.android.framework.QueryBuilder;
import com.android.framework.StringUtil;
import com.android.framework.Transaction;

public class IpData {

	/**  
	* @Title: addData 
	* @Description: 添加数据
	* @param ip
	* @param name
	* @return void    
	* @throws  
	*/
	public static void addData(String name,String ip) {
		
		// Nothing is stored if either the name or the IP is empty.
		if(StringUtil.isEmpty(ip)||StringUtil.isEmpty(name)){
			return;
		}
		// IP is the key: a second name for the same IP replaces the first one.
		String s="select id from Cluse_IP where ip=?";
		int count=new QueryBuilder(s,ip).executeDataTable().getRowCount();
		if(count>0){  //表里面存在这条数据，这先删除再添加；
			String dq="delete from Cluse_IP where ip=?";
			new QueryBuilder(dq,ip).executeNoQuery();
		}
		String sql="replace into Cluse_IP(name,ip) values(?,?)";
		new QueryBuilder(sql,name,ip).executeNoQuery();
	}
	
	

	/**  
	* @Title: getData 
	* @Description: 获取IP信息
	* @param @return    
	* @return DataTable    
	* @throws  
	*/
	public static DataTable getData(){
		String s="select * from Cluse_IP";
		DataTable table=new QueryBuilder(s).executeDataTable();
		// An empty result is turned into a fresh table so callers always get a usable object.
		if(table.getRowCount()<1){
			table=new DataTable();
		}
		return table;
	}
	
	/**  
	* @Title: deleteData 
	* @Description: 删除指定IP
	* @param name
	* @param ip
	* @return void    
	* @throws  
	*/
	public static void deleteData(String name,String ip){
		String dq="delete from Cluse_IP where ip=? and name=?";
		new QueryBuilder(dq,ip,name).executeNoQuery();
	}
	
	
	/**  
	* @Title: changeData 
	* @Description: 改变IP标识
	* @param name
	* @param ip    
	* @return void    
	* @throws  
	*/
	public static void changeData(String name,String ip){
		
		//将所有的IP的标识改成0
		Transaction transaction=new Transaction();
		// Every flag is cleared first, and the chosen entry is set to "1" only if that commit
		// succeeds, so at most one entry stays flagged.
		String q="update Cluse_IP set prop1 = ?";
		transaction.add(new QueryBuilder(q,"0"));
		if(transaction.commit()){
			q="update Cluse_IP set prop1 = ? where name=? and ip=?";
			new QueryBuilder(q,"1",name,ip).executeNoQuery();
		}
	
	}
	
	
	public static DataTable getFlagData(){
		String q="select * from Cluse_IP where prop1=?";
		DataTable table=new QueryBuilder(q,"1").executeDataTable();
		if(table.getRowCount()<=0){
			table=new DataTable();
		}
		return table;
		
	}
}
