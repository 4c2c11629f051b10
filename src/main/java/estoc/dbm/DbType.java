/*
 * Enumerates five database kinds: H2, Derby, PostgreSQL, MySQL, Oracle.
 */
package estoc.dbm;

public enum DbType {

	H2,

	Derby,

	Postgresql,

	Mysql,

	Oracle;
}
