/*
 * Builds and hands out pooled JDBC connections for the database cache, through one lazily created
 * singleton. getConnection picks one of two sources by a system flag: a standalone pool read from
 * the db.serversForSession properties text, or a monitor pool whose JSON config is fetched through
 * the MC API for the current cluster. Both paths end in createDatasource, which validates the
 * fields, builds the ksql URL and configures a Hikari pool. Each built pool is cached by a fixed
 * key in DATASOURCE_MAP, so later calls reuse it.
 */
package kd.bos.cache.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.ksql.DbType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.SystemProperties;
import kd.bos.xdb.parameter.AbstractParameterFiller;
import kd.bos.xdb.parameter.ParameterFillerFactory;

class DbConnectionFactory {

	private static final Log log = LogFactory.getLog(DbConnectionFactory.class);

	/**
	 * Properties-format text with keys dbType, ip, port, schema, mode, userName and password; only
	 * read when aloneDatasource is true.
	 */
	private static final String DATABASE_CONFIG = SystemProperties.getWithEnv("db.serversForSession");

	/**
	 * Read once at class load from the JVM system property, so changing the property later has no
	 * effect on the chosen source.
	 */
	protected static final boolean aloneDatasource = Boolean.getBoolean("ha.component.db.alone.enable");

	private static final Map<String, DataSource> DATASOURCE_MAP = new ConcurrentHashMap<String, DataSource>(8);

	/**
	 * Overwritten by every createDatasource call with the filler for that call's database type, so
	 * it reflects the most recently built pool.
	 */
	protected static AbstractParameterFiller parameter;

	public static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";

	public static final String MONITOR_DB_CONFIG_ZK_PATH = "/runtime/monitor/config/dbConfig";

	private DbConnectionFactory() {

	}

	/**
	 * The holder class is loaded only on the first call here, so the single instance is created
	 * lazily and its creation is thread-safe by JVM class initialisation.
	 */
	static DbConnectionFactory getInstance() {
		return Hold.DB_CONNECTION_FACTORY;
	}

	private static class Hold {
		private static final DbConnectionFactory DB_CONNECTION_FACTORY = new DbConnectionFactory();
	}

	private static DataSource initAloneDatasource() {
		Properties prop = new Properties();
		StringReader reader = new StringReader(DATABASE_CONFIG);
		try {
			// Any parse or validation failure below, including a missing key, is rethrown as one
			// generic KDException.
			prop.load(reader);
			String dbTypeStr = prop.getProperty("dbType");
			String ip = prop.getProperty("ip");
			String port = prop.getProperty("port");
			String schema = prop.getProperty("schema");
			String mode = prop.getProperty("mode");
			String userName = prop.getProperty("userName");
			String passwd = prop.getProperty("password");
			return createDatasource(dbTypeStr, ip, port, schema, mode, userName, passwd);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.systemError, "datasouce init error");
		}
	}

	private static DataSource initMonitorDatasource() {
		try {
			Map<String, Object> map = new HashMap<>(3);
			map.put("DCID", Instance.getClusterName());
			map.put("key", MONITOR_DB_CONFIG_ZK_PATH);
			String dbConfig = (String) MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
			// A missing config yields null rather than an error; getConnection turns that into an
			// SQLException.
			if (dbConfig == null) {
				return null;
			}
			Map<String, Object> config = (Map<String, Object>) JSONUtils.cast(dbConfig, Map.class, true);
			// The stored password is decoded here, then the decoded value is passed on to
			// createDatasource.
			config.put("password", Encrypters.decode(config.get("password").toString()));
			int dbType = (int) config.get("dbType");
			String dbTypeStr = DbType.getName(dbType);
			String mode = config.get("mode") == null ? null : config.get("mode").toString();
			// Port may arrive as a JSON number, so concatenating with an empty string turns e.g.
			// 3306 into "3306" for parseInt later.
			return createDatasource(dbTypeStr, config.get("ip").toString(), config.get("port") + "",
					config.get("dbName").toString(), mode, config.get("userName").toString(),
					config.get("password").toString());
		} catch (Exception e) {
			if (e instanceof KDException) {
				// KDExceptions with error code 626 are swallowed without logging; all other
				// failures are logged, and every failure falls through to return null.
				if (!"626".equals((((KDException) e).getErrorCode().getCode()))) {
					log.error("The MonitorDbManager.getDbConfig query db error,errorMessage:"
							+ (((KDException) e).getArgs()), e);
				}
			} else {
				log.error("The MCReporter.saveMonitorDbConfig query db error,errorMessage:" + e.getMessage(), e);
			}
		}
		return null;
	}

	private static DataSource createDatasource(String dbTypeStr, String ip, String portStr, String schema, String mode,
			String userName, String password) {
		HikariConfig hikariConfig = new HikariConfig();
		int dbType = DbType.getValue(dbTypeStr);
		Asserts.notEmpty(dbTypeStr, "database dbType is null");
		DBType type = DBTypeAdaptationConvertUtil.convertTypeKsqlToDB(dbType);
		kd.bos.xdb.datasource.DBType xdbDbType = DBTypeAdaptationConvertUtil.convertTypeKsqlToXDB(dbType);
		// Side effect on the shared static field, set before the remaining fields are validated.
		parameter = ParameterFillerFactory.get(xdbDbType);
		Asserts.notEmpty(ip, "database ip is nul");
		Asserts.notEmpty(portStr, "database port is nul");
		int port = Integer.parseInt(portStr);
		Asserts.notEmpty(schema, "database schema is nul");
		DBConfig dbc = DBConfig.of(type, ip, port, schema, mode, false, null);
		String url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType())
				.createKsqlConnectionURL(dbc);
		hikariConfig.setJdbcUrl(url);
		Asserts.notEmpty(userName, "database userName is null");
		hikariConfig.setUsername(userName);
		Asserts.notEmpty(password, "database password is null");
		hikariConfig.setPassword(Encrypters.decode(password));
		hikariConfig.setDriverClassName("kd.bos.ksql.shell.Driver");
		hikariConfig.setConnectionTestQuery("select 1;");
		hikariConfig.setConnectionTimeout(60000);// 60000 = 60s
		hikariConfig.setMaximumPoolSize(20);
		hikariConfig.setIdleTimeout(5000);// 5000 = 5s
		hikariConfig.setMinimumIdle(5);
		// Auto-commit is off, so callers must commit or roll back themselves or their changes are
		// discarded.
		hikariConfig.setAutoCommit(false);

		return new HikariDataSource(hikariConfig);

	}

	Connection getConnection() throws SQLException {
		DataSource dataSource;
		if (aloneDatasource) {
			// computeIfAbsent stores nothing when the factory returns null, so a failed monitor
			// lookup is retried on the next call; an exception thrown while building likewise
			// leaves no entry.
			dataSource = DATASOURCE_MAP.computeIfAbsent("ha-component-datasource-alone", key -> initAloneDatasource());
		} else {
			dataSource = DATASOURCE_MAP.computeIfAbsent("ha-component-datasource-monitor",
					key -> initMonitorDatasource());
		}
		if (dataSource == null) {
			throw new SQLException("The database cache has no data source: the monitor database config is missing or unusable");
		}
		return dataSource.getConnection();
	}
}
