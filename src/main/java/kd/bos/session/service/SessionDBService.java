/*
 * Reads and writes login session rows through DBUtils on the basedata route of a resolved account.
 * The open-session query reads the session history table for rows with a positive user id and no
 * logout time. The by-user query and every write target T_BAS_SESSIONS. getQueryColumnString
 * supplies the column list for both the select and the insert, so the insert's 23 placeholders and
 * the params array in saveSession must follow that list's order. Session ids are stored encoded
 * with Encrypters and decoded on read, so every lookup by id encodes the id first.
 */
package kd.bos.session.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.StringUtils;

public class SessionDBService {
  public static final String T_BAS_SESSION_HISTORY = "t_bas_session_history";

  /**
   * 查询所有正常在线的session数据
   */
  public static List<SessionInfo> getAllSessions() {
    // The account is resolved from the current request's account and tenant ids, so this overload
    // needs a RequestContext to be present.
    Account currentAccount = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(),
        RequestContext.get().getTenantId());
    return getAllSessions(currentAccount);
  }
  
  /**
   * 查询当前库中所有正常在线的session数据
   */
  public static List<SessionInfo> getAllSessions(Account account) {
    return getAllSessionsByFilter(account, "");
  }
  
  /**
   * 查询所有WEB正常在线的session数据
   */
  public static List<SessionInfo> getAllWEBSessions(Account account) {
    // The filter text is appended verbatim after the fixed where clause, so it must begin with "
    // and ".
    StringBuilder filter=new StringBuilder();
    filter.append(" and ").append(DBUtils.getColumn("client")).append("='web'");
    return getAllSessionsByFilter(account, filter.toString());
  }
  
  
  /**
   * Builds the select from the history table's column list, appends the optional filter and maps
   * each row into a SessionInfo; an empty filter adds nothing. Rows are capped at 400000 by the
   * "top" in the statement text. If the query throws, the exception is swallowed and null is
   * returned instead of an empty list, so callers must handle null.
   */
  private static List<SessionInfo> getAllSessionsByFilter(Account account,String filter) {
	  String tableName = T_BAS_SESSION_HISTORY;
	  List<SessionInfo> sessionList = new ArrayList<>(8);
	  String columns = getQueryColumnString(tableName);
      StringBuilder sql = new StringBuilder("select top 400000 ").append(columns).append(" from " + tableName + "  where fuserid ").append(" > 0 and flogouttime is null ");
      if(StringUtils.isNotEmpty(filter)){
        sql.append(filter);
      }
      ResultSetHandler<List<SessionInfo>> rsh = rs -> {
        try {
		  while (rs.next()) {
			  SessionInfo session = new SessionInfo();
			  // The history table keeps the session id in its sessionid column. It and the CSRF
			  // token are stored encoded and are decoded here.
			  session.setGloableSessionId(Encrypters.decode(rs.getString(DBUtils.getColumn("sessionid"))));
			  session.setAccCompany(rs.getString(DBUtils.getColumn("acccompanyid")));
			  session.setApi3rdAppId(rs.getString(DBUtils.getColumn("api3rdappid")));
			  session.setApi3rdAppNum(rs.getString(DBUtils.getColumn("api3rdappnum")));
			  session.setBizPartnerId(rs.getString(DBUtils.getColumn("bizpartnerid")));
			  session.setClient(rs.getString(DBUtils.getColumn("client")));
			  session.setCreatTime(rs.getDate(DBUtils.getColumn("createtime")));
			  session.setKdCsrfToken(Encrypters.decode(rs.getString(DBUtils.getColumn("kdcsrftoken"))));
			  session.setLanguage(rs.getString(DBUtils.getColumn("language")));
			  session.setLoginIP(rs.getString(DBUtils.getColumn("loginip")));
			  session.setLoginOrg(rs.getString(DBUtils.getColumn("loginorg")));
			  session.setLoginTime(rs.getString(DBUtils.getColumn("logintime")));
			  session.setModifyTime(rs.getDate(DBUtils.getColumn("modifytime")));
			  session.setModifyUser(rs.getString(DBUtils.getColumn("modifierid")));
			  session.setOrgId(rs.getString(DBUtils.getColumn("orgid")));
			  // uid列只有套件session表才有
              session.setUid(rs.getString(DBUtils.getColumn("userid")));
			  session.setUserId(rs.getString(DBUtils.getColumn("userid")));
			  session.setUserName(rs.getString(DBUtils.getColumn("username")));
			  session.setUserOpenId(rs.getString(DBUtils.getColumn("useropenid")));
			  session.setUserType(rs.getString(DBUtils.getColumn("usertype")));
			  session.setYzjAppId(rs.getString(DBUtils.getColumn("yzjappid")));
			  session.setYzjAppTicket(rs.getString(DBUtils.getColumn("yzjappticket")));
  			  sessionList.add(session);
		  }
		  return sessionList;
        } catch (Throwable e) {
          // Rethrows checked exceptions from the result set unchanged, although the handler lambda
          // cannot declare them; the catch around DBUtils.query then absorbs them.
          throw sneakyThrow(e);
        }
      };
      List<SessionInfo> list = null;
      try {
        list = DBUtils.query(account, DBRoute.basedata, sql.toString(), null, rsh);
      } catch (Exception e) {
  	 // 异常不做处理
      }
	  return list;
  }

  /**
   * 按用户id获取session
   */
  public static List<String> getAllSessionsByUserId(Account account,String userId) {
	  List<String> sessionList = new ArrayList<>();
    // A null account or a user id that is not a numeric string returns an empty list without
    // querying, while a failed query returns null.
    if(account == null || !StringUtils.isNumericString(userId)) {
      return sessionList;
    }
	  getQueryColumnString("T_BAS_SESSIONS");
      // Only rows whose expiry time is later than the current time match, so expired sessions are
      // left out; each id read back is decoded.
      StringBuilder sql = new StringBuilder("select fid from T_BAS_SESSIONS where fuserid =? and fexpiredtime>?");
      ResultSetHandler<List<String>> rsh = rs -> {
        try {
		  while (rs.next()) {
			  sessionList.add(Encrypters.decode(rs.getString(DBUtils.getColumn("id"))));
		  }
		  return sessionList;
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      };
      List<String> list = null;
      try {
        list = DBUtils.query(account, DBRoute.basedata, sql.toString(),
          new Object[] {Long.parseLong(userId),new Date()} , rsh);
      } catch (Exception e) {
  	// 异常不做处理
      }
	  return list;
  }
  
   /**
    * 保存session数据到DB
    * @param session
    */
  public static boolean saveSession(SessionInfo session) {
	boolean isSucceed = true;
	// A null session is reported as success without touching the database.
	if (session == null) {
  		return isSucceed;
  	}
  	
  	StringBuilder sql = new StringBuilder("insert into ");
    sql.append("T_BAS_SESSIONS").append("( ");
    sql.append(getQueryColumnString("T_BAS_SESSIONS")).append(" ) values (");
    sql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
    sql.append(")");
  	Object[] params = new Object[23];
  	int i = 0;
  	// Parameter order must match getQueryColumnString("T_BAS_SESSIONS") column for column, from id
  	// through yzjappticket. A new column has to be added at the same position in both places, and
  	// the count of 23 raised.
  	params[i++] = Encrypters.encode(session.getGloableSessionId());
  	params[i++] = DBUtils.getNonNullString(session.getAccCompany());
  	params[i++] = DBUtils.getNonNullString(session.getApi3rdAppId());
  	params[i++] = DBUtils.getNonNullString(session.getApi3rdAppNum());
  	// Numeric columns go through parseLongValue, so a missing or non-numeric value is stored as 0
  	// rather than null.
  	params[i++] = parseLongValue(session.getBizPartnerId());
  	params[i++] = DBUtils.getNonNullString(session.getClient());
  	// createtime here and modifytime below both take the time of the insert, not values from the
  	// session.
  	params[i++] = new Date();
    // 系统表用expiredtime列，Session历史表用flogouttime列
    params[i++] = getDateObj(session.getExpiredTime());
    params[i++] = Encrypters.encode(DBUtils.getNonNullString(session.getKdCsrfToken()));
  	params[i++] = DBUtils.getNonNullString(session.getLanguage());
  	params[i++] = DBUtils.getNonNullString(session.getLoginIP());
  	params[i++] = parseLongValue(session.getLoginOrg());
  	params[i++] = getDateObj(session.getLoginTime());
  	params[i++] = new Date();
  	params[i++] = parseLongValue(session.getModifyUser());
  	params[i++] = parseLongValue(session.getOrgId());
	  // uid列在Session历史表不存在，只有系统表存在
    params[i++] = parseLongValue(session.getUid());
  	params[i++] = parseLongValue(session.getUserId());
  	params[i++] = DBUtils.getNonNullString(session.getUserName());
  	params[i++] = DBUtils.getNonNullString(session.getUserOpenId());
  	params[i++] = DBUtils.getNonNullString(session.getUserType());
  	params[i++] = DBUtils.getNonNullString(session.getYzjAppId());
  	params[i++] = DBUtils.getNonNullString(session.getYzjAppTicket());
    // The account comes from the session's own account and tenant ids rather than from the current
    // request as in getAllSessions().
    Account account = AccountUtils.getCorrectAccount(session.getAccountId(), session.getTenantId());
  	isSucceed = DBUtils.execute(account, DBRoute.basedata, sql.toString(), params);
  	return isSucceed;
  }
  
  private static Object getDateObj(String loginTime) {
	// A null time string maps to the current date, so a session without a login or expiry time
	// gets the current time; any other string is parsed by DateUtils.parseDate.
	if (loginTime == null) {
		return new Date();
	}
	return DateUtils.parseDate(loginTime);
  }

  /**
   * 根据id 删除session
   * @param sessionId
   * @return  删除成功返回true，其他返回false
   */
public static boolean removeSession(Account account,String sessionId) {
	boolean isSucceed = true;
	// An empty session id counts as success and runs no statement; otherwise the result of
	// DBUtils.execute is returned.
	if (StringUtils.isNotEmpty(sessionId)) {
  	  StringBuilder sql = new StringBuilder("delete from ");
  	  sql.append("T_BAS_SESSIONS").append(" where ").append(DBUtils.getColumn("id")).append(" = ?");
      Object[] params = new Object[1];
      // Ids are stored encoded, so the raw id is encoded before matching.
      params[0] = Encrypters.encode(sessionId);
      isSucceed = DBUtils.execute(account, DBRoute.basedata, sql.toString(), params);
	}
  	return isSucceed;
  }
  /**
   * 根据id 刷新session
   * @param sessionId
   * @param refreshDate
   * @return  刷新成功返回true，其他返回false
   */
  public static boolean refreshSession(Account account,String sessionId, Date refreshDate) {
	boolean isSucceed = true;
	// Follows the same empty-id rule as removeSession and sets the expiry time to refreshDate on
	// the row whose encoded id matches.
	if (StringUtils.isNotEmpty(sessionId)) {
  	  StringBuilder sql = new StringBuilder("update  "); 
  	  sql.append("T_BAS_SESSIONS").append(" set  ");
      sql.append(DBUtils.getColumn("expiredtime")).append("=");
      sql.append("?");
      sql.append("  where ").append(DBUtils.getColumn("id")).append(" = ?");
      Object[] params = new Object[2];
      params[0] = refreshDate;
      params[1] = Encrypters.encode(sessionId);
      isSucceed = DBUtils.execute(account, DBRoute.basedata, sql.toString(), params);
	}
  	return isSucceed;
  }
  
  /**
   * sql参数传参
   * @param sessionId
   * @param refreshDate
   */
  public static SqlParameter[] getSqlParameter(String sessionId, Date refreshDate) {
	  // Binds the same two values as refreshSession, with the id encoded, but as the named
	  // parameters :fexpiredtime and :FID.
	  SqlParameter[] params = new SqlParameter[2];
	  params[0] = new SqlParameter(":fexpiredtime", java.sql.Types.DATE, refreshDate);
	  params[1] = new SqlParameter(":FID", java.sql.Types.VARCHAR, Encrypters.encode(sessionId));
	  return params;
  }
  
  /**
   * 根据insertData 批量刷新session
   * @param insertData
   * @return  刷新成功返回true，其他返回false
   */
  public static boolean refreshBatchSession(Account account,List<Object[]> insertData) {
	boolean isSucceed = true;
	// Null or empty input returns true without a statement. Each Object[] binds its first element
	// to the expiry time and its second to the id, in placeholder order. The id is compared to the
	// stored value as given, so callers pass encoded ids, as refreshSession does for one row.
	if (insertData != null && insertData.size()>0) {
  	  StringBuilder sql = new StringBuilder("update  "); 
  	  sql.append("T_BAS_SESSIONS").append(" set  ");
      sql.append(DBUtils.getColumn("expiredtime")).append("=");
      sql.append("?");
      sql.append("  where ").append(DBUtils.getColumn("id")).append(" = ?");
      isSucceed = DBUtils.executeBatch(account, DBRoute.basedata, sql.toString(), insertData);
	}
  	return isSucceed;
  }
  
  /**
   * String转long，并且捕获转换异常不做处理，异常情况返回0
   * @param numString
   */
  private static Long parseLongValue(String numString) {
	  // Empty or non-numeric strings give 0. A string that passes isNumeric but overflows a long,
	  // such as "99999999999999999999", makes parseLong throw and also gives 0.
	  long returnValue = 0;
	  if (StringUtils.isNotEmpty(numString) && StringUtils.isNumeric(numString)) {
		  try {
			  returnValue = Long.parseLong(numString);
		  } catch (Exception e) {
			  //不处理异常
		  }
	  }
	  return returnValue;
  }
  
   /**
    * 获取查询列名字符串
    * @param tableName
    */
  private static String getQueryColumnString(String tableName) {
	  // Both tables share this list except in two places: uid is added only for tables other than
	  // the history table, and sessionid is appended last only for the history table. That gives
	  // 23 columns either way: T_BAS_SESSIONS starts with id and includes uid, while the history
	  // table drops uid and ends with sessionid.
	  StringBuilder columns = new StringBuilder();
	  columns.append(DBUtils.getColumn("id"));
	  columns.append(",").append(DBUtils.getColumn("acccompanyid"));
	  columns.append(",").append(DBUtils.getColumn("api3rdappid"));
	  columns.append(",").append(DBUtils.getColumn("api3rdappnum"));
  	  columns.append(",").append(DBUtils.getColumn("bizpartnerid"));
      columns.append(",").append(DBUtils.getColumn("client"));
      columns.append(",").append(DBUtils.getColumn("createtime"));
	  // 系统表用expiredtime列，Session历史表用flogouttime列;
      columns.append(",").append(DBUtils.getColumn("expiredtime"));
      columns.append(",").append(DBUtils.getColumn("kdcsrftoken"));
      columns.append(",").append(DBUtils.getColumn("language"));
      columns.append(",").append(DBUtils.getColumn("loginip"));
      columns.append(",").append(DBUtils.getColumn("loginorg"));
      columns.append(",").append(DBUtils.getColumn("logintime"));
      columns.append(",").append(DBUtils.getColumn("modifytime"));
      columns.append(",").append(DBUtils.getColumn("modifierid"));
      columns.append(",").append(DBUtils.getColumn("orgid"));
      if(!T_BAS_SESSION_HISTORY.equals(tableName)){
          columns.append(",").append(DBUtils.getColumn("uid"));
      }
	  columns.append(",").append(DBUtils.getColumn("userid"));
	  columns.append(",").append(DBUtils.getColumn("username"));
	  columns.append(",").append(DBUtils.getColumn("useropenid"));
	  columns.append(",").append(DBUtils.getColumn("usertype"));
	  columns.append(",").append(DBUtils.getColumn("yzjappid"));
	  columns.append(",").append(DBUtils.getColumn("yzjappticket"));
	  if(T_BAS_SESSION_HISTORY.equals(tableName)){
		  // Session历史表用sessionid列，系统表用id列
          columns.append(",").append(DBUtils.getColumn("sessionid"));
      }
	  return columns.toString();
  }

  // 在不声明受检异常的lambda中原样抛出受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing a
    // checked exception. The return type lets callers write throw sneakyThrow(e) even though the
    // method never returns.
    throw (T) thrown;
  }
}
