/*
 * Wraps a JDBC Connection so that an idle timer inherited from ScheduleGC can close it. The
 * constructor registers the wrapper with the scheduler. Every Connection method then calls
 * getLock().alive() before it delegates to the wrapped connection, which keeps the timer from
 * treating the wrapper as idle. When the timer fires, ScheduleGC calls closeSelf, and closeSelf
 * closes the wrapped connection. close() is not declared here, so it comes from ScheduleGC; the
 * timer test shows that closing the wrapper also closes the wrapped connection.
 */
package com.common.dbsch;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The pooled wrapper handed out by Configuration. Its timer closes the wrapped connection when it
 * is left unused for a period (ScheduleGC); every Connection method marks it alive first.
 */
public class SysConnection extends ScheduleGC implements Connection {

	/**
	 * The wrapped connection that every method below delegates to; closeSelf closes it.
	 */
	private Connection conn;

	public SysConnection(Connection conn, String className){
		this.conn = conn;
		// The first argument is the listener's label, in the same slot where the test's Node
		// passes "Node". The null second argument is the slot where a Node passes its parent, so
		// this wrapper has no parent. new Throwable() captures the call stack at the moment the
		// wrapper is built.
		addScheduleListener(className, null, new Throwable());
	}

	/**
	 * Returns the raw connection without calling alive(), so work done through it does not keep
	 * the wrapper from timing out. The timer test uses this to check the close without reviving
	 * the wrapper.
	 */
	public Connection getConn(){
		return conn;
	}

	/**
	 * Runs when ScheduleGC closes this node, either from the idle timer or from close(). Any
	 * exception from the driver is passed on to the caller.
	 */
	@Override
	public void closeSelf() throws Exception{
		conn.close();
	}

	/**
	 * In this method and every one below, alive() runs before the delegate call, so a call that
	 * throws still counts as use of the connection.
	 */
	public Statement createStatement() throws SQLException{
		getLock().alive();
		return conn.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException{
		getLock().alive();
		return conn.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException{
		getLock().alive();
		return conn.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException{
		getLock().alive();
		return conn.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException{
		getLock().alive();
		conn.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException{
		getLock().alive();
		return conn.getAutoCommit();
	}

	public void commit() throws SQLException{
		getLock().alive();
		conn.commit();
	}

	public void rollback() throws SQLException{
		getLock().alive();
		conn.rollback();
	}

	/**
	 * Even asking whether the connection is closed marks it alive, so polling this method keeps an
	 * idle wrapper open. The timer test reads getLock().isClosed() for this reason.
	 */
	public boolean isClosed() throws SQLException{
		getLock().alive();
		return conn.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException{
		getLock().alive();
		return conn.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException{
		getLock().alive();
		conn.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException{
		getLock().alive();
		return conn.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException{
		getLock().alive();
		conn.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException{
		getLock().alive();
		return conn.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException{
		getLock().alive();
		conn.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException{
		getLock().alive();
		return conn.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException{
		getLock().alive();
		return conn.getWarnings();
	}

	public void clearWarnings() throws SQLException{
		getLock().alive();
		conn.clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException{
		getLock().alive();
		return conn.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException{
		getLock().alive();
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException{
		getLock().alive();
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException{
		getLock().alive();
		return conn.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException{
		getLock().alive();
		conn.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException{
		getLock().alive();
		conn.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException{
		getLock().alive();
		return conn.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException{
		getLock().alive();
		return conn.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException{
		getLock().alive();
		return conn.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException{
		getLock().alive();
		conn.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException{
		getLock().alive();
		conn.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
		getLock().alive();
		return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
		getLock().alive();
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
		getLock().alive();
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException{
		getLock().alive();
		return conn.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException{
		getLock().alive();
		return conn.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException{
		getLock().alive();
		return conn.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException{
		getLock().alive();
		return conn.createClob();
	}

	public Blob createBlob() throws SQLException{
		getLock().alive();
		return conn.createBlob();
	}

	public NClob createNClob() throws SQLException{
		getLock().alive();
		return conn.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException{
		getLock().alive();
		return conn.createSQLXML();
	}

	/**
	 * A validity check counts as use, like any other call, and so postpones the idle close.
	 */
	public boolean isValid(int timeout) throws SQLException{
		getLock().alive();
		return conn.isValid(timeout);
	}

	/**
	 * The narrower SQLClientInfoException, which the Connection interface declares here, compiles
	 * only because alive() throws no checked SQLException.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException{
		getLock().alive();
		conn.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException{
		getLock().alive();
		conn.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException{
		getLock().alive();
		return conn.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException{
		getLock().alive();
		return conn.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException{
		getLock().alive();
		return conn.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException{
		getLock().alive();
		return conn.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException{
		getLock().alive();
		conn.setSchema(schema);
	}

	public String getSchema() throws SQLException{
		getLock().alive();
		return conn.getSchema();
	}

	/**
	 * Only the wrapped connection is aborted; this method touches the wrapper's lock just to mark
	 * it alive.
	 */
	public void abort(Executor executor) throws SQLException{
		getLock().alive();
		conn.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException{
		getLock().alive();
		conn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException{
		getLock().alive();
		return conn.getNetworkTimeout();
	}

	/**
	 * unwrap and isWrapperFor both ask the wrapped connection, so a caller asking about
	 * SysConnection gets the driver connection's answer, not this wrapper's.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException{
		getLock().alive();
		return conn.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException{
		getLock().alive();
		return conn.isWrapperFor(iface);
	}
}
