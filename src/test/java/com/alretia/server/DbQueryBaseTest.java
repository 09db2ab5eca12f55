/*
 * Runs the action that writes and reads rows over HTTP, then builds a DbQueryBase directly on the
 * test database to check the SQL text and bound parameters its builders give, and that
 * transactions commit or roll back. Each check starts from a fresh query object, so parameters
 * from one never leak into the next.
 */
package com.alretia.server;

import static com.alretia.TestServer.js;
import static org.junit.Assert.*;

import com.alretia.TestServer;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/** The database from actions, and the SQL that DbQueryBase builds. */
public class DbQueryBaseTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    private static DbQueryBase open(Map<String, String> params, String range) throws Exception {
        // The request is a proxy with the given parameters and Range header, the response is null,
        // and the database is named testApp.main.
        return new DbQueryBase(TestServer.request("/actX", params, range), null, "testApp.main", js("({})"));
    }

    @Test
    public void actionWritesAndReadsRows() throws Exception {
        assertEquals("200 {\"inserted\":1,\"row\":{\"name\":\"pen\",\"qty\":2},\"updated\":1,\"qty\":5,\"deleted\":1,\"left\":0}",
                TestServer.http("POST", "act/actItems?name=pen"));
        // Values go in as parameters, and an absent one takes the field's default.
        assertTrue(TestServer.http("POST", "act/actItems?name=it%27s").contains("\"row\":{\"name\":\"it's\""));
        // With no name parameter the insert falls back to the field default "none".
        assertTrue(TestServer.http("POST", "act/actItems").contains("\"row\":{\"name\":\"none\""));
    }

    @Test
    public void whereJoinsNestedConditionsByTheirLogic() throws Exception {
        // A "not null" value tests for both null and the empty string.
        assertEquals("a is not null and a <> ''", open(Map.of(), null).getEqualStr("a", "not null"));
        // The empty condition is dropped with its 'and', and the nested list becomes one
        // parenthesized group joined by its own logic.
        assertEquals("(a = 1) or ((b = 2) and (c = 3))", open(Map.of(), null).getWhere(js(
                "[{condition: 'a = 1'}, {logic: 'and', condition: ''},"
                + " {logic: 'or', condition: [{condition: 'b = 2'}, {logic: 'and', condition: 'c = 3'}]}]")));
    }

    @Test
    public void orderByFromSortParameterOrDefaultSort() throws Exception {
        ScriptObjectMirror args = js("({defaultSort: '+id'})");
        // The parameter name carries the fields after "sort:", its value being empty, and a
        // trailing "-" makes a field descending.
        assertEquals("order by name,age desc", open(Map.of("sort:name,age-", ""), null).getOrderBy(args));
        assertEquals("order by name,age desc", args.get("orderby"));
        // Without a sort parameter defaultSort is used, "+" meaning ascending; also stored on
        // args.orderby as shown above.
        assertEquals("order by id", open(Map.of(), null).getOrderBy(args));
        assertEquals("", open(Map.of(), null).getOrderBy(js("({defaultSort: ''})")));
    }

    @Test
    public void limitFromRangeHeaderOrStartAndCount() throws Exception {
        ScriptObjectMirror args = js("({})");
        // The Range header wins over start and count: items=10-19 gives offset 10 and count 19 -
        // 10 + 1 = 10, and sets args.end to 19.
        assertEquals("limit 10, 10", open(Map.of("start", "5", "count", "3"), "items=10-19").getLimit(args));
        assertEquals(19, args.get("end"));
        assertEquals("limit 5, 3", open(Map.of("start", "5", "count", "3"), null).getLimit(args));
        // With neither a Range header nor start and count, no limit clause is made.
        assertEquals("", open(Map.of(), null).getLimit(args));
    }

    @Test
    public void insertFillsDefaultsSkipsAutoBlobAndUndefinedAndQuotes() throws Exception {
        DbQueryBase q = open(Map.of(), null);
        ScriptObjectMirror args = js("({table: 'test_item', values: {id: '9', name: NaN, qty: '', made: '2024-01-02', photo: 'x', other: 1}})");
        // id, photo and other are left out, NaN and '' take the defaults 'none' and 1, and made
        // goes in as a ? parameter.
        assertEquals("insert into test_item\n       (name,qty,made)\nvalues ('none',1,?)", q.getInsertSql(args));
        assertEquals(List.of("2024-01-02"), args.get("params"));
        // String(undefined) is the text "undefined", left out like an absent value.
        assertEquals("insert into test_tag\n       (id)\nvalues (?)",
                q.getInsertSql(js("({table: 'test_tag', values: {id: 't1', label: String(undefined)}})")));
    }

    @Test
    public void updateAndDeleteByOneIdOrAList() throws Exception {
        DbQueryBase q = open(Map.of(), null);
        // A non-empty qty becomes a parameter, '' stays '' for name but becomes null for made, and
        // photo is left out.
        assertEquals("update test_item r\nset qty = ?,name = '',made = null \nwhere  id = ?",
                q.getUpdateSql(js("({table: 'test_item', sets: {qty: '7', name: '', made: '', photo: 'x'}, _idDirty: '3'})")));
        ScriptObjectMirror args = js("({table: 'test_tag', sets: {label: 'x'}, _idDirty: ['a', 'b']})");
        assertEquals("update test_tag r\nset label = ? \nwhere  id in(?,?)", q.getUpdateSql(args));
        // Set values come before the ids in params.
        assertEquals(List.of("x", "a", "b"), args.get("params"));
        args = js("({table: 'test_item', _idDirty: ['1', '2']})");
        assertEquals("delete from test_item\nwhere  id in(?,?)", q.getDeleteSql(args));
        assertEquals(List.of("1", "2"), args.get("params"));
        assertEquals("delete from test_tag\nwhere  id = ?", q.getDeleteSql(js("({table: 'test_tag', _idDirty: 't1'})")));
    }

    @Test
    public void updateAndDeleteRefuseNoSetAndNoWhere() throws Exception {
        DbQueryBase q = open(Map.of(), null);
        for (String args : new String[] {"({table: 'test_item', sets: {photo: 'x'}, _idDirty: '1'})",
                "({table: 'test_item', sets: {qty: '1'}})", "({table: 'test_item'})"}) {
            try {
                if (args.contains("sets")) q.getUpdateSql(js(args)); else q.getDeleteSql(js(args));
                fail(args);
            } catch (Exception e) {
                // The first case reports a missing set, the other two a missing where.
                assertTrue(e.getMessage(), e.getMessage().contains(args.contains("photo") ? "No 'set'" : "No 'where'"));
            }
        }
    }

    @Test
    public void transactionsCommitOrRollBack() throws Exception {
        DbQueryBase q = open(Map.of(), null);
        q.execute("create table if not exists test_tx (n int)", null);
        q.execute("delete from test_tx", null);
        // The function gets the open connection; its return or thrown error decides commit or
        // rollback.
        String insert = "(function (conn) { conn.createStatement().executeUpdate('insert into test_tx values (%d)'); %s })";
        assertEquals(1, q.transaction(js(String.format(insert, 1, "return 1;")), js("({})"), js("({})")));
        // A throw gives -1 and undoes row 2.
        assertEquals(-1, q.transaction(js(String.format(insert, 2, "throw 'no';")), js("({})"), js("({})")));
        assertEquals(1, q.transactionSqls(new String[] {"insert into test_tx values (3)"}, js("({})")));
        // A failing second statement rolls back the first too, so row 4 is not kept.
        assertEquals(-1, q.transactionSqls(new String[] {"insert into test_tx values (4)", "insert into no_table values (1)"}, js("({})")));
        ResultSet rs = q.query("select group_concat(n order by n) as ns from test_tx");
        // The result set stays open after query returns and is freed by destroy.
        assertFalse(rs.isClosed());
        rs.next();
        assertEquals("1,3", rs.getString("ns"));
        q.destroy();
    }
}
