/*
 * Keeps the saved login in Cluse_User, which insertData reduces to a single row.
 */
package com.android.clues.bl;

import com.android.framework.DataTable;
import com.android.framework.QueryBuilder;
import com.android.framework.StringUtil;
import com.android.framework.Transaction;

public class LoginData {

	
	/**  
	* @Title: insertData 
	* @Description: 保存用户名和密码
	* @param userName
	* @param passWord    
	* @return void    
	* @throws  
	*/
	public static void insertData(String userName,String passWord){
		if(StringUtil.isNull(userName)||StringUtil.isNull(passWord)){
			return;
		}
		Transaction trans=new Transaction();
		String sq="delete from Cluse_User";
		// Every stored user is deleted before, and outside, the transaction that inserts the new
		// row, so one row remains after a successful commit and none after a failed one.
		new QueryBuilder(sq).executeNoQuery();
		String sql="replace into Cluse_User(UserName,PassWord) values(?,?)";
		trans.add(new QueryBuilder(sql,userName,passWord));
		trans.commit();
	}
	
	/**  
	* @Title: getData 
	* @Description: 获取用户名和密码
	* @param @return    
	* @return DataTable    
	* @throws  
	*/
	public static DataTable getData(){
		String sql="select * from Cluse_User";
		DataTable table=new QueryBuilder(sql).executeDataTable();
		// With no rows, a new empty DataTable is returned in place of the query result.
		if(table.getRowCount()<=0){
			table=new DataTable();
		}
		return table;
	}
	
	public static void changePwd(String userName){
		String sql="update Cluse_User set PassWord=? where UserName=?";
		// Blanks the stored password of that user by setting it to an empty string.
		new QueryBuilder(sql,"",userName).executeNoQuery();
	}
	
	public static void updateLoginFlag(String flag){
		String sql="update Cluse_User set Flag=?";
		// There is no WHERE clause, so Flag changes on every row.
		new QueryBuilder(sql,flag).executeNoQuery();
	}
}
