/*
 * Turns the table model (Table, TableField with its ArrayItem parts, TableIndex) into MySQL DDL,
 * runs it through the inherited execute, and reads the schema back from information_schema into
 * the same model. A Component field is never one column: each of its array items becomes its own
 * column named field_item, so every create, rename, change, drop and reorder path expands a
 * Component into one clause or statement per item. getColumnDataType maps model types to MySQL
 * column types, and getGOTDataType maps information_schema DATA_TYPE names back. The primary key
 * is called RecIdx in the model and PRIMARY in MySQL, and the readers, exitIndex and dropIndex
 * convert between the two names. Reads and existence checks are limited to the schema returned by
 * getDatabaseName.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * MySQL设备
 */
class MySQLDatabaseImpl extends AbstractDatabase {
    /**
     * Both collaborators go to the superclass, which supplies the inherited execute, query,
     * getDatabaseName, getDatabaseConfig and log used throughout this class.
     */
    public MySQLDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);
    }

    @Override
    public void createDatabase(String databaseName) {
        // Backticks quote the name as a MySQL identifier. No character set or collation is given,
        // so the server defaults apply.
        String sql = String.format("CREATE DATABASE `%s`", databaseName);
        execute(sql);
    }

    @Override
    public void createTable(Table table) {
        // Builds one CREATE TABLE statement. Every column clause ends with a comma, and index
        // clauses get commas only between one another. When indexes exist, the last column comma
        // separates the columns from the first index. Example: field id (Long) plus primary key on
        // id gives CREATE TABLE `t` (`id` BIGINT(20)  NOT NULL ...,PRIMARY KEY (`id`)).
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("CREATE TABLE `%s` (", table.getDBTableName()));

        for (int i = 0; i < table.getTableFields().size(); i++) {
            TableField tableField = table.getTableFields().get(i);

            // A Component adds one column per array item. For example, field addr with items city
            // and zip gives `addr_city` and `addr_zip`. The type and default come from the item,
            // while nullability comes from the owning field.
            if (tableField.getDataType() == GOTDataType.Component) {
                for (int j = 0; j < tableField.getArrayItems().size(); j++) {
                    TableField.ArrayItem arrayItem = tableField.getArrayItems().get(j);
                    // getColumnDataType accepts only String items for a Component and throws
                    // RuntimeException otherwise, so the statement fails before anything is
                    // executed.
                    sqlBuilder.append(String.format("`%s_%s` %s ", tableField.getFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableField, arrayItem)));

                    if (tableField.isAllowNull()) {
                        sqlBuilder.append(" NULL");
                    } else {
                        sqlBuilder.append(" NOT NULL");
                    }

                    //DataType为TEXT、LONGTEXT和BLOB不支持设置默认值
                    sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                    sqlBuilder.append(",");
                }
            } else {
                // A plain field is its quoted name followed by the type, nullability,
                // auto-increment and default clause that getColumnDefinition builds.
                sqlBuilder.append(String.format("`%s` ", tableField.getFieldName()));
                sqlBuilder.append(this.getColumnDefinition(tableField));
                sqlBuilder.append(",");
            }
        }

        //主键和索引
        List<TableIndex> tableIndexs = table.getTableIndexs();
        // Each TableIndex becomes one clause inside the CREATE TABLE, listing its fields in the
        // stored order.
        for (int i = 0; i < tableIndexs.size(); i++) {
            TableIndex index = tableIndexs.get(i);
            // The primary key clause carries no name. MySQL stores it as PRIMARY, which is the
            // name the reader methods turn back into RecIdx.
            if (index.isPrimarykey()) {
                sqlBuilder.append("PRIMARY KEY (");

                for (int j = 0; j < index.getIndexFields().size(); j++) {
                    String indexField = index.getIndexFields().get(j);
                    sqlBuilder.append(String.format("`%s`", indexField));
                    if (j < index.getIndexFields().size() - 1) {
                        sqlBuilder.append(",");
                    }
                }

                sqlBuilder.append(")");
            } else {
                // For a non-unique index the prefix is an empty string, so the clause starts with
                // a space before INDEX. MySQL accepts that.
                sqlBuilder.append(String.format("%s INDEX `%s` (", index.isUnique() ? "UNIQUE" : "", index.getIndexName()));

                for (int j = 0; j < index.getIndexFields().size(); j++) {
                    String indexField = index.getIndexFields().get(j);
                    sqlBuilder.append(String.format("`%s`", indexField));
                    if (j < index.getIndexFields().size() - 1) {
                        sqlBuilder.append(",");
                    }
                }
                sqlBuilder.append(")");
            }

            // Commas go only between index clauses, so the closing parenthesis follows the last
            // index directly.
            if (i < tableIndexs.size() - 1) {
                sqlBuilder.append(",");
            }
        }

        // With no index at all, the comma after the last column clause is dropped.
        if (tableIndexs.isEmpty()) {
            sqlBuilder.setLength(sqlBuilder.length() - 1);
        }
        sqlBuilder.append(")");

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
        // Builds one ALTER TABLE statement. A Component gets one ADD COLUMN clause per item,
        // separated by commas, and a plain field gets a single clause. A null beforeColumn places
        // the new column or columns FIRST.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);

                sqlBuilder.append(String.format("ADD COLUMN  `%s_%s` %s ", tableColumn.getFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));

                if (tableColumn.isAllowNull()) {
                    sqlBuilder.append(" NULL");
                } else {
                    sqlBuilder.append(" NOT NULL");
                }

                sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                // Only the first item is positioned relative to beforeColumn. When beforeColumn is
                // a Component, the first item follows that field's last item column, because its
                // own name is not a physical column.
                if (j == 0) {
                    if (beforeColumn == null) {
                        sqlBuilder.append(" FIRST");
                    } else {
                        if (beforeColumn.getDataType() == GOTDataType.Component) {
                            TableField.ArrayItem lastArrayItem = beforeColumn.getLastArrayItem();
                            sqlBuilder.append(String.format(" AFTER `%s_%s`", beforeColumn.getFieldName(), lastArrayItem.getItemName()));
                        } else {
                            sqlBuilder.append(String.format(" AFTER `%s`", beforeColumn.getFieldName()));
                        }
                    }
                } else {
                    // Every later item gets an AFTER target named from the owning field and the
                    // item that getFirstArrayItem returns for this item.
                    sqlBuilder.append(String.format(" AFTER `%s_%s`", tableColumn.getFieldName(), tableColumn.getFirstArrayItem(arrayItem).getItemName()));
                }

                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            // Same layout as in createTable. The extra spaces in the clause are ignored by MySQL.
            sqlBuilder.append(String.format("ADD COLUMN `%s`  ", tableColumn.getFieldName()));
            sqlBuilder.append(this.getColumnDefinition(tableColumn));

            // Null means the column is added at the front of the table. Otherwise the new column
            // follows beforeColumn's physical column.
            if (beforeColumn == null) {
                sqlBuilder.append(" FIRST");
            } else {
                if (beforeColumn.getDataType() == GOTDataType.Component) {
                    // Here the last item is taken by list index. An empty item list on a Component
                    // beforeColumn makes get throw IndexOutOfBoundsException.
                    TableField.ArrayItem lastArrayItem = beforeColumn.getArrayItems().get(beforeColumn.getArrayItems().size() - 1);
                    sqlBuilder.append(String.format(" AFTER `%s_%s`", beforeColumn.getFieldName(), lastArrayItem.getItemName()));
                } else {
                    sqlBuilder.append(String.format(" AFTER `%s`", beforeColumn.getFieldName()));
                }
            }
        }

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
        // A null beforeColumn puts the column FIRST, a Component beforeColumn after its last item
        // column. Otherwise the column is placed after the plain field name of beforeColumn.
        if (beforeColumn == null) {
            // The cast picks the private String overload. A bare null would be ambiguous among the
            // three createColumn overloads that take an ArrayItem first, and would not compile.
            this.createColumn(arrayItem, (String) null);
        } else if (beforeColumn.getDataType() == GOTDataType.Component) {
            // Passes the ArrayItem to the overload below, which rebuilds the field_item column
            // name.
            this.createColumn(arrayItem, beforeColumn.getLastArrayItem());
        } else {
            String tableColumnName = beforeColumn.getFieldName();
            this.createColumn(arrayItem, tableColumnName);
        }
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
        if (beforeColumn == null) {
            this.createColumn(arrayItem, (String) null);
        } else {
            // Rebuilds the physical column name the same way createTable does. For example, field
            // addr and item city give addr_city.
            String arrayItemColumnName = String.format("%s_%s", beforeColumn.getTableField().getFieldName(), beforeColumn.getItemName());
            this.createColumn(arrayItem, arrayItemColumnName);
        }
    }

    /**
     * Adds the column of a single array item with one ADD COLUMN. beforeColumn must already be a
     * physical column name, and null means FIRST. The type comes from the item, and NULL or NOT
     * NULL comes from the owning field.
     */
    private void createColumn(TableField.ArrayItem arrayItem, String beforeColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));
        sqlBuilder.append(String.format("ADD COLUMN  `%s_%s` %s ", tableColumn.getFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));

        if (tableColumn.isAllowNull()) {
            sqlBuilder.append(" NULL");
        } else {
            sqlBuilder.append(" NOT NULL");
        }

        sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));
        // A null name gives FIRST. Any other value is quoted verbatim after AFTER, so it must
        // match an existing column in the table.
        sqlBuilder.append(beforeColumn == null ? " FIRST" : String.format(" AFTER `%s`", beforeColumn));
        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void createIndex(TableIndex tableIndex) {
        // Adds a primary key or a named index to an existing table with one ALTER TABLE, listing
        // the columns in the order held by getIndexFields.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableIndex.getDBTableName()));
        // MySQL allows only one primary key per table, so this statement is rejected if one
        // already exists. dropIndex removes it under the name PRIMARY.
        if (tableIndex.isPrimarykey()) {
            sqlBuilder.append("ADD PRIMARY KEY (");

            List<String> indexFields = tableIndex.getIndexFields();
            for (int j = 0; j < indexFields.size(); j++) {
                String indexField = indexFields.get(j);
                sqlBuilder.append(String.format("`%s`", indexField));

                if (j < tableIndex.getIndexFields().size() - 1) {
                    sqlBuilder.append(",");
                }
            }

            sqlBuilder.append(")");
        } else {
            // As in createTable, a non-unique index produces an empty prefix, so the statement
            // reads ADD  INDEX.
            sqlBuilder.append(String.format("ADD %s INDEX `%s` (", tableIndex.isUnique() ? "UNIQUE" : "", tableIndex.getIndexName()));

            List<String> indexFields = tableIndex.getIndexFields();
            for (int j = 0; j < indexFields.size(); j++) {
                String indexField = indexFields.get(j);
                sqlBuilder.append(String.format("`%s`", indexField));

                if (j < indexFields.size() - 1) {
                    sqlBuilder.append(",");
                }
            }

            sqlBuilder.append(")");
        }

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    @Override
    public void dropTable(String tableName) {
        // The existence check turns dropping a missing table into a no-op instead of an SQL error.
        if (this.exitTable(tableName)) {
            String sql = String.format("DROP TABLE `%s`", tableName);
            execute(sql);
        }
    }

    @Override
    public void renameTable(String sourceName, String targetName) {
        // Neither name is checked beforehand, so a missing source or a target name already in use
        // is left for MySQL to reject.
        String sql = "ALTER TABLE `%s` RENAME `%s`";
        execute(String.format(sql, sourceName, targetName));
    }

    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
        // CHANGE COLUMN renames and redefines in one step, so the full definition has to be
        // restated. The current model's type, nullability and default are applied along with the
        // new name.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        // Each item column keeps its item suffix and only the field part changes. For example,
        // with target address, addr_city becomes address_city and addr_zip becomes address_zip,
        // all in one statement.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);

                sqlBuilder.append(String.format(
                                "CHANGE COLUMN  `%s_%s` `%s_%s` %s ",
                                tableColumn.getFieldName(),
                                arrayItem.getItemName(),
                                targetColumnName,
                                arrayItem.getItemName(),
                                this.getColumnDataType(tableColumn, arrayItem)
                        )
                );

                if (tableColumn.isAllowNull()) {
                    sqlBuilder.append(" NULL");
                } else {
                    sqlBuilder.append(" NOT NULL");
                }

                //DataType为TEXT、LONGTEXT和BLOB不支持设置默认值
                sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            // A plain field is renamed straight to targetColumnName. Its definition comes from
            // getColumnDefinition, like a newly created column.
            sqlBuilder.append(String.format("CHANGE COLUMN `%s` `%s`  ", tableColumn.getFieldName(), targetColumnName));
            sqlBuilder.append(this.getColumnDefinition(tableColumn));
        }

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        // Renames one item column, and both parts of its name may change. For example, addr_city
        // with targets address and town becomes address_town.
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));
        sqlBuilder.append(String.format(
                        "CHANGE COLUMN  `%s_%s` `%s_%s` %s ",
                        arrayItem.getTableField().getFieldName(),
                        arrayItem.getItemName(),
                        targetColumnName,
                        targetArrayItemName,
                        this.getColumnDataType(tableColumn, arrayItem)
                )
        );

        if (tableColumn.isAllowNull()) {
            sqlBuilder.append(" NULL");
        } else {
            sqlBuilder.append(" NOT NULL");
        }

        sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void changeColumn(TableField tableColumn) {
        // Using CHANGE COLUMN with the same old and new name redefines the columns in place to
        // match the model. No FIRST or AFTER is given, so their position stays as it is.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);

                sqlBuilder.append(String.format(
                                "CHANGE COLUMN  `%s_%s` `%s_%s` %s ",
                                tableColumn.getFieldName(),
                                arrayItem.getItemName(),
                                tableColumn.getFieldName(),
                                arrayItem.getItemName(),
                                this.getColumnDataType(tableColumn, arrayItem)
                        )
                );

                if (tableColumn.isAllowNull()) {
                    sqlBuilder.append(" NULL");
                } else {
                    sqlBuilder.append(" NOT NULL");
                }

                //DataType为TEXT、LONGTEXT和BLOB不支持设置默认值
                sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            // The name appears twice because CHANGE COLUMN always takes an old and a new name,
            // even when they are the same.
            sqlBuilder.append(String.format("CHANGE COLUMN `%s` `%s`  ", tableColumn.getFieldName(), tableColumn.getFieldName()));
            sqlBuilder.append(this.getColumnDefinition(tableColumn));
        }

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void changeColumn(TableField.ArrayItem arrayItem) {
        // Redefines a single item column in place with the item's type and default and the owning
        // field's nullability.
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));
        sqlBuilder.append(String.format(
                        "CHANGE COLUMN  `%s_%s` `%s_%s` %s ",
                        tableColumn.getFieldName(),
                        arrayItem.getItemName(),
                        tableColumn.getFieldName(),
                        arrayItem.getItemName(),
                        this.getColumnDataType(tableColumn, arrayItem)
                )
        );

        if (tableColumn.isAllowNull()) {
            sqlBuilder.append(" NULL");
        } else {
            sqlBuilder.append(" NOT NULL");
        }

        sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));
        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void dropColumn(TableField column) {
        // A Component has no column of its own. Each item column is dropped with its own
        // statement, one ALTER TABLE per item, in list order.
        if (column.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                this.dropColumn(arrayItems.get(j));
            }
        } else {
            // Unlike dropTable and dropIndex, there is no existence check, so dropping a missing
            // column reaches MySQL as is.
            String sql = String.format("ALTER TABLE `%s` DROP COLUMN `%s`", column.getDBTableName(), column.getFieldName());
            execute(sql);
        }
    }

    @Override
    public void dropColumn(String tableName, String columnName) {
        // Takes physical names directly and does no Component expansion, so an item column must be
        // named as field_item.
        String sql = String.format("ALTER TABLE `%s` DROP COLUMN `%s`", tableName, columnName);
        execute(sql);
    }

    @Override
    public void dropColumn(TableField.ArrayItem arrayItem) {
        // Builds the physical name from the owning field and the item, the same way it is built
        // when the column is created.
        String sql = String.format("ALTER TABLE `%s` DROP COLUMN `%s_%s`", arrayItem.getTableField().getDBTableName(), arrayItem.getTableField().getFieldName(), arrayItem.getItemName());
        execute(sql);
    }

    @Override
    public void dropIndex(TableIndex index) {
        // A missing index is skipped. exitIndex already maps a primary key to PRIMARY for the
        // lookup, and the same mapping is repeated here for the DROP.
        if (this.exitIndex(index)) {
            String indexName = index.getIndexName();
            if (index.isPrimarykey()) {
                indexName = "PRIMARY";
            }

            String sql = String.format("ALTER TABLE `%s` DROP INDEX `%s`", index.getDBTableName(), indexName);
            execute(sql);
        }
    }

    @Override
    public void dropIndex(String tableName, String indexName) {
        // indexName is the name MySQL stores, so the primary key must be passed as PRIMARY, not as
        // the model name RecIdx.
        String sql = String.format("ALTER TABLE `%s` DROP INDEX `%s`", tableName, indexName);
        execute(sql);
    }

    @Override
    public void synchronizeColumnOrder(Table table) {
        // Builds one ALTER TABLE with a CHANGE COLUMN clause for every physical column, each
        // placed FIRST or AFTER its predecessor in table.getTableFields(). Example: fields id,
        // addr(city, zip), name give id FIRST, addr_city AFTER id, addr_zip AFTER addr_city, name
        // AFTER addr_zip. Each clause also reapplies the model definition.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", table.getDBTableName()));

        List<TableField> tableFields = table.getTableFields();
        for (int i = 0; i < tableFields.size(); i++) {
            TableField tableField = tableFields.get(i);

            if (tableField.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
                for (int j = 0; j < arrayItems.size(); j++) {
                    TableField.ArrayItem arrayItem = arrayItems.get(j);
                    sqlBuilder.append(String.format("CHANGE COLUMN `%s_%s` `%s_%s` %s", tableField.getFieldName(), arrayItem.getItemName(), tableField.getFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableField, arrayItem)));

                    if (tableField.isAllowNull()) {
                        sqlBuilder.append(" NULL");
                    } else {
                        sqlBuilder.append(" NOT NULL");
                    }

                    //DataType为TEXT、LONGTEXT和BLOB不支持设置默认值
                    sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                    // The first item of a Component follows the previous field's physical column.
                    // If that field is also a Component, it follows the last item column.
                    if (j == 0) {
                        if (i == 0) {
                            sqlBuilder.append(" FIRST");
                        } else if (tableFields.get(i - 1).getDataType() == GOTDataType.Component) {
                            TableField componentField = tableFields.get(i - 1);
                            sqlBuilder.append(String.format(" AFTER `%s_%s`", componentField.getFieldName(), componentField.getArrayItems().get(componentField.getArrayItems().size() - 1).getItemName()));
                        } else {
                            sqlBuilder.append(String.format(" AFTER `%s`", tableFields.get(i - 1).getFieldName()));
                        }
                    } else {
                        // Later items follow the previous item of the same field, so the items
                        // stay contiguous and in list order.
                        sqlBuilder.append(String.format(" AFTER `%s_%s`", tableFields.get(i).getFieldName(), arrayItems.get(j - 1).getItemName()));
                    }

                    // The inner comma separates items of one Component. The outer comma below
                    // separates fields, so every clause is followed by exactly one comma except
                    // the last.
                    if (j < arrayItems.size() - 1) {
                        sqlBuilder.append(",");
                    }
                }
            } else {
                sqlBuilder.append(String.format("CHANGE COLUMN `%s` `%s` ", tableField.getFieldName(), tableField.getFieldName()));
                sqlBuilder.append(this.getColumnDefinition(tableField));

                // The first field in the model goes FIRST, and each following one follows the
                // physical column that ends the previous field.
                if (i == 0) {
                    sqlBuilder.append(" FIRST");
                } else {
                    if (tableFields.get(i - 1).getDataType() == GOTDataType.Component) {
                        TableField componentField = tableFields.get(i - 1);
                        sqlBuilder.append(String.format(" AFTER `%s_%s`", componentField.getFieldName(), componentField.getArrayItems().get(componentField.getArrayItems().size() - 1).getItemName()));
                    } else {
                        sqlBuilder.append(String.format(" AFTER `%s`", tableFields.get(i - 1).getFieldName()));
                    }
                }
            }

            if (i < tableFields.size() - 1) {
                sqlBuilder.append(",");
            }
        }

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    /**
     * 获取数据库创建某类型的字段类型
     *
     * @param tableColumn TableField
     * @return 字段定义
     */
    private String getColumnDefinition(TableField tableColumn) {
        // A null item is passed to getColumnDataType, so this is only valid for non-Component
        // fields. For a Component it would dereference the null item.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(this.getColumnDataType(tableColumn, null)).append(" ");

        // Only Date, Time, DateTime, Blob and Clob honour isAllowNull. Every other type is always
        // created NOT NULL, whatever the model says.
        if (!tableColumn.getDataType().equals(GOTDataType.Date)
                && !tableColumn.getDataType().equals(GOTDataType.Time)
                && !tableColumn.getDataType().equals(GOTDataType.DateTime)
                && !tableColumn.getDataType().equals(GOTDataType.Blob)
                && !tableColumn.getDataType().equals(GOTDataType.Clob)) {
            sqlBuilder.append(" NOT NULL");
        } else {
            if (tableColumn.isAllowNull()) {
                sqlBuilder.append(" NULL");
            } else {
                sqlBuilder.append(" NOT NULL");
            }
        }

        // An auto-increment column gets no DEFAULT clause, because MySQL generates its values.
        if (tableColumn.isAutoIncrement()) {
            sqlBuilder.append(" AUTO_INCREMENT");
        } else {
            // The same five types also get no DEFAULT. Every other type gets its default as a
            // quoted string, which MySQL converts to the column type. For example, a Long default
            // 0 becomes DEFAULT '0'.
            if (!tableColumn.getDataType().equals(GOTDataType.Date)
                    && !tableColumn.getDataType().equals(GOTDataType.Time)
                    && !tableColumn.getDataType().equals(GOTDataType.DateTime)
                    && !tableColumn.getDataType().equals(GOTDataType.Blob)
                    && !tableColumn.getDataType().equals(GOTDataType.Clob)) {
                sqlBuilder.append(String.format(" DEFAULT '%s'", tableColumn.getDefaultValue()));
            }
        }

        return sqlBuilder.toString();
    }

    @Override
    protected List<String> readTableNames() {
        // TABLE_TYPE 'BASE TABLE' leaves views out. The schema and type are bound as parameters,
        // and there is no ORDER BY, so names arrive in whatever order MySQL returns them.
        String sql = "SELECT TABLE_NAME FROM information_schema.`TABLES` WHERE TABLE_SCHEMA=? AND TABLE_TYPE=?";
        List<String> tables = query(sql, new Object[]{this.getDatabaseName(), "BASE TABLE"}, new ResultSetExtractor<List<String>>() {
            @Override
            public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<String> tableNameList = new ArrayList<String>();

                while (rs.next()) {
                    tableNameList.add(rs.getString(1));
                }

                return tableNameList;
            }
        });

        return tables;
    }

    @Override
    public Table readerTable(String tableName) {
        // Tables the config tells the reader to ignore return null, the same as missing tables, so
        // callers cannot tell the two cases apart.
        if (this.getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }

        if (this.exitTable(tableName)) {
            String sql = String.format("SHOW TABLES LIKE '%s';", tableName);
            final Table table = query(sql, new ResultSetExtractor<Table>() {
                @Override
                public Table extractData(ResultSet rs) throws SQLException, DataAccessException {
                    // The result of next() is not checked because exitTable has already confirmed
                    // the table exists. The name is taken from the first row returned.
                    rs.next();
                    Table table = new Table();
                    table.setTableName(rs.getString(1));
                    return table;
                }
            });

            //get table fields.
            sql = "SELECT c.TABLE_NAME tableName, c.COLUMN_NAME name, c.DATA_TYPE type, c.CHARACTER_MAXIMUM_LENGTH max_length, c.NUMERIC_PRECISION percision, c.NUMERIC_SCALE scale, c.IS_NULLABLE nulllable, c.COLUMN_DEFAULT default_value, c.EXTRA identity FROM information_schema.`COLUMNS` c WHERE TABLE_SCHEMA=? AND c.TABLE_NAME=?";
            // Columns come from information_schema without an ORDER BY. The field list is built in
            // the order the server returns the rows.
            List<TableField> tableFieldList = query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<List<TableField>>() {
                @Override
                public List<TableField> extractData(ResultSet rs) throws SQLException, DataAccessException {
                    List<TableField> tableFieldList = new ArrayList<TableField>();
                    while (rs.next()) {
                        TableField tableField = new TableField();
                        tableField.setTableName(table.getDBTableName());
                        tableField.setFieldName(rs.getString("name"));
                        // getGOTDataType throws for any DATA_TYPE outside its ten names, so a
                        // single column of another type aborts the whole read.
                        tableField.setDataType(getGOTDataType(rs.getString("type")));

                        // Only String fields get a length and only Decimal fields get precision
                        // and scale. For other types these values are left as the TableField
                        // constructor sets them.
                        if (tableField.getDataType().equals(GOTDataType.String)) {
                            tableField.setMax_length(rs.getInt("max_length"));
                        } else if (tableField.getDataType().equals(GOTDataType.Decimal)) {
                            tableField.setPrecision(rs.getInt("percision"));
                            tableField.setScale(rs.getInt("scale"));
                        }

                        String nulllable = rs.getString("nulllable");
                        // IS_NULLABLE holds YES or NO. Any value other than no, in any case,
                        // counts as nullable.
                        tableField.setAllowNull(!"no".equalsIgnoreCase(nulllable));
                        tableField.setDefaultValue(rs.getString("default_value"));
                        // EXTRA is compared exactly with auto_increment to mark identity columns.
                        tableField.setAutoIncrement("auto_increment".equals(rs.getString("identity")));

                        tableFieldList.add(tableField);
                    }
                    return tableFieldList;
                }
            });

            //Add table fields.
            table.addAllTableField(tableFieldList);

            //get table indexs.
            sql = "SELECT s.INDEX_NAME, s.NON_UNIQUE, s.COLUMN_NAME FROM information_schema.STATISTICS s WHERE TABLE_SCHEMA=? AND s.TABLE_NAME=? ORDER BY s.INDEX_NAME, s.SEQ_IN_INDEX";
            // ORDER BY INDEX_NAME, SEQ_IN_INDEX keeps the rows of each index together and in key
            // order, which the grouping below depends on. A new TableIndex starts only when the
            // index name changes.
            List<TableIndex> tableIndexList = query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<List<TableIndex>>() {
                @Override
                public List<TableIndex> extractData(ResultSet rs) throws SQLException, DataAccessException {
                    List<TableIndex> tableIndexList = new ArrayList<TableIndex>();
                    TableIndex tableIndex = null;
                    while (rs.next()) {
                        String tableIndexName = rs.getString("INDEX_NAME");
                        // The primary key is compared under its model name RecIdx, which it is given below.
                        String modelIndexName = "PRIMARY".equals(tableIndexName) ? "RecIdx" : tableIndexName;
                        // Rows (PRIMARY,0,id), (idx_name,1,name), (idx_name,1,code) give RecIdx as
                        // a unique primary key on [id] and a non-unique idx_name on [name, code].
                        if (tableIndex == null || !modelIndexName.equals(tableIndex.getIndexName())) {
                            tableIndex = new TableIndex();
                            tableIndex.setTableName(tableName);

                            if ("PRIMARY".equals(tableIndexName)) {
                                tableIndex.setIndexName("RecIdx");
                                tableIndex.setPrimarykey(true);
                            } else {
                                tableIndex.setIndexName(tableIndexName);
                                tableIndex.setPrimarykey(false);
                            }

                            int nonUnique = rs.getInt("NON_UNIQUE");
                            // Uniqueness is read from the first row of each index. NON_UNIQUE is 0
                            // for a unique index and for the primary key.
                            tableIndex.setUnique(nonUnique == 0);
                            tableIndexList.add(tableIndex);
                        }

                        // Each row adds one column to the current index, so composite indexes
                        // collect all their columns in key order.
                        String columnName = rs.getString("COLUMN_NAME");
                        tableIndex.addIndexField(columnName);
                    }
                    return tableIndexList;
                }
            });

            //Add table indexs.
            table.addAllTableIndex(tableIndexList);

            return table;
        }

        return null;
    }

    @Override
    public TableField readerColumn(final String tableName, final String columnName) {
        // Reads one column into the same model that readerTable builds. Returns null when the
        // table is ignored or when no such column exists in the current schema.
        log.debug(String.format("Reader Column:%s %s", tableName, columnName));
        if (this.getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }

        String sql = "SELECT c.COLUMN_NAME name, c.DATA_TYPE type, c.CHARACTER_MAXIMUM_LENGTH max_length, c.NUMERIC_PRECISION percision, c.NUMERIC_SCALE scale, c.IS_NULLABLE nulllable, c.COLUMN_DEFAULT default_value, c.EXTRA identity FROM information_schema.`COLUMNS` c WHERE c.TABLE_SCHEMA=? AND c.TABLE_NAME=? AND c.COLUMN_NAME=?";
        return query(sql, new Object[]{this.getDatabaseName(), tableName, columnName}, new ResultSetExtractor<TableField>() {
            @Override
            public TableField extractData(ResultSet rs) throws SQLException, DataAccessException {
                TableField tableField = null;
                if (rs.next()) {
                    tableField = new TableField();
                    tableField.setTableName(tableName);
                    tableField.setFieldName(rs.getString("name"));
                    tableField.setDataType(getGOTDataType(rs.getString("type")));
                    // Unlike readerTable, this sets length, precision and scale for every type.
                    // JDBC getInt returns 0 for SQL NULL, so types without these values end up
                    // with 0. LONGTEXT and LONGBLOB report 4294967295, which is capped to an int.
                    tableField.setMax_length((int) Math.min(rs.getLong("max_length"), Integer.MAX_VALUE));
                    tableField.setPrecision(rs.getInt("percision"));
                    tableField.setScale(rs.getInt("scale"));

                    String nulllable = rs.getString("nulllable");
                    // As in readerTable, only a NO in IS_NULLABLE marks the column as not
                    // nullable.
                    tableField.setAllowNull(!"no".equalsIgnoreCase(nulllable));
                    tableField.setDefaultValue(rs.getString("default_value"));
                    tableField.setAutoIncrement("auto_increment".equals(rs.getString("identity")));
                }
                return tableField;
            }
        });
    }

    @Override
    public TableIndex readerIndex(final String tableName, String indexName) {
        log.debug(String.format("Reader Index:%s %s", tableName, indexName));
        if (this.getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }

        String sql = "SELECT s.TABLE_NAME, s.INDEX_NAME, s.NON_UNIQUE, s.COLUMN_NAME FROM information_schema.STATISTICS s WHERE TABLE_SCHEMA=? AND s.TABLE_NAME=? AND s.INDEX_NAME=? ORDER BY s.SEQ_IN_INDEX";
        // The model name RecIdx is converted to PRIMARY before the query, because MySQL stores the
        // primary key under that name. The result is converted back below.
        if ("RecIdx".equals(indexName)) {
            indexName = "PRIMARY";
        }
        return query(sql, new Object[]{this.getDatabaseName(), tableName, indexName}, new ResultSetExtractor<TableIndex>() {
            @Override
            public TableIndex extractData(ResultSet rs) throws SQLException, DataAccessException {
                // Stays null when the query returns no rows, so a missing index reads as null.
                // ORDER BY SEQ_IN_INDEX keeps the columns in key order.
                TableIndex tableIndex = null;
                while (rs.next()) {
                    if (tableIndex == null) {
                        tableIndex = new TableIndex();
                        tableIndex.setTableName(rs.getString("TABLE_NAME"));
                        if ("PRIMARY".equals(rs.getString("INDEX_NAME"))) {
                            tableIndex.setIndexName("RecIdx");
                            tableIndex.setPrimarykey(true);
                        } else {
                            tableIndex.setIndexName(rs.getString("INDEX_NAME"));
                            tableIndex.setPrimarykey(false);
                        }
                        tableIndex.setUnique(rs.getInt("NON_UNIQUE") == 0);
                    }
                    tableIndex.addIndexField(rs.getString("COLUMN_NAME"));
                }
                return tableIndex;
            }
        });
    }

    @Override
    public boolean exitDatabase(String databaseName) {
        // COUNT(*) always returns one row. Schema names are unique, so the count is 0 or 1, and
        // only 1 yields true.
        String sql = "SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?";
        return query(sql, new Object[]{databaseName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count == 1) return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean exitTable(String tableName) {
        // Limited to the current schema. TABLE_TYPE is not filtered, so a view with this name also
        // counts as existing.
        String sql = "SELECT COUNT(*) FROM information_schema.`TABLES` t WHERE TABLE_SCHEMA=? AND t.TABLE_NAME=?";
        return query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count == 1) return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean exitColumn(String tableName, String columnName) {
        // Checks one column of one table in the current schema. Item columns must be asked for by
        // their field_item name.
        String sql = "SELECT COUNT(*) FROM information_schema.`COLUMNS` c WHERE TABLE_SCHEMA=? AND c.TABLE_NAME=? AND c.COLUMN_NAME=?";
        return query(sql, new Object[]{this.getDatabaseName(), tableName, columnName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count == 1) return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean exitIndex(TableIndex index) {
        // A primary key is looked up as PRIMARY, because its model name RecIdx never appears in
        // information_schema.
        String tableName = index.getDBTableName();
        String indexName = index.getIndexName();
        if (index.isPrimarykey()) {
            indexName = "PRIMARY";
        }

        return this.exitIndex(tableName, indexName);
    }

    @Override
    public boolean exitIndex(String tableName, String indexName) {
        // STATISTICS has one row per indexed column. GROUP BY turns a missing index into no row at
        // all, and an existing one into one row holding its column count. That is why the test is
        // count > 0 rather than == 1.
        String sql = "SELECT COUNT(*) FROM information_schema.`STATISTICS` c WHERE TABLE_SCHEMA=? AND c.TABLE_NAME=? AND c.INDEX_NAME=? GROUP BY c.INDEX_NAME";
        return query(sql, new Object[]{this.getDatabaseName(), tableName, indexName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count > 0) return true;
                }

                return false;
            }
        });
    }

    @Override
    public int maximumLength(String tableName, String columnName) {
        // CHAR_LENGTH counts characters, not bytes. MAX over an empty table or an all-NULL column
        // is SQL NULL, which getInt reads as 0.
        final long startTimeMillis = System.currentTimeMillis();
        final String sql = String.format("SELECT MAX(CHAR_LENGTH(`%s`)) FROM `%s`", columnName, formatTableName(tableName));
        final int maximumLength = query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getInt(1);
                }

                return 0;
            }
        });

        // Only calls slower than 50 ms are logged. The elapsed time is computed again for the
        // message, so the logged value can be slightly higher.
        if (System.currentTimeMillis() - startTimeMillis > 50) {
            log.debug(String.format("maximumLength tableName：%s， columnName：%s，timeMillis：%s ms", tableName, columnName, System.currentTimeMillis() - startTimeMillis));
        }
        return maximumLength;
    }

    @Override
    public int maximumScale(String tableName, String columnName) {
        final long startTimeMillis = System.currentTimeMillis();
        // Finds the largest number of decimal places actually used. The value minus its FLOOR
        // leaves the fraction, trailing zeros are trimmed, and a leading 0. is stripped. Example:
        // 12.3400 gives 0.3400, then 0.34, then 34, which has length 2. A whole number like 5.00
        // gives 0.00, then 0., then an empty string, which has length 0.
        final String sql = String.format("SELECT MAX(CHAR_LENGTH(TRIM(LEADING '0.' FROM TRIM(TRAILING '0' FROM %s-FLOOR(%s))))) FROM %s", columnName, columnName, formatTableName(tableName));
        final int maximumScale = query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getInt(1);
                }

                return 0;
            }
        });

        if (System.currentTimeMillis() - startTimeMillis > 50) {
            log.debug(String.format("maximumScale tableName：%s， columnName：%s，timeMillis：%s ms", tableName, columnName, System.currentTimeMillis() - startTimeMillis));
        }
        return maximumScale;
    }

    @Override
    public GOTDataType getGOTDataType(String columnType) {
        // DATA_TYPE holds the bare type name without length, such as varchar rather than
        // varchar(50), so plain names are compared, ignoring case. int maps to Enum and tinyint to
        // Boolean, the reverse of the INT(11) and TINYINT(1) that getColumnDataType produces.
        if ("varchar".equalsIgnoreCase(columnType)) {
            return GOTDataType.String;
        } else if ("bigint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Long;
        } else if ("decimal".equalsIgnoreCase(columnType)) {
            return GOTDataType.Decimal;
        } else if ("date".equalsIgnoreCase(columnType)) {
            return GOTDataType.Date;
        } else if ("time".equalsIgnoreCase(columnType)) {
            return GOTDataType.Time;
        } else if ("datetime".equalsIgnoreCase(columnType)) {
            return GOTDataType.DateTime;
        } else if ("tinyint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Boolean;
        } else if ("int".equalsIgnoreCase(columnType)) {
            return GOTDataType.Enum;
        } else if ("longtext".equalsIgnoreCase(columnType)) {
            return GOTDataType.Clob;
        } else if ("longblob".equalsIgnoreCase(columnType)) {
            return GOTDataType.Blob;
        } else {
            // Any other MySQL type cannot be represented in the model, so reading it fails with
            // IllegalArgumentException.
            throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
        }
    }

    @Override
    public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
        // arrayItem is read only for Component fields. For every other type it may be null and is
        // ignored.
        GOTDataType dataType = field.getDataType();
        if (dataType == GOTDataType.String) {
            // The length comes from the model's max_length. For example, 50 gives VARCHAR(50).
            return String.format("VARCHAR(%s)", field.getMax_length());
        } else if (dataType == GOTDataType.Long) {
            return "BIGINT(20)";
        } else if (dataType == GOTDataType.Decimal) {
            // Precision is always 26 and only the scale comes from the model. For example, scale 4
            // gives DECIMAL(26,4), and the model's precision is not used here.
            return String.format("DECIMAL(26,%s)", field.getScale());
        } else if (dataType == GOTDataType.Date) {
            return "DATE";
        } else if (dataType == GOTDataType.Time) {
            return "TIME";
        } else if (dataType == GOTDataType.Boolean) {
            return "TINYINT(1)";
        } else if (dataType == GOTDataType.Enum) {
            return "INT(11)";
        } else if (dataType == GOTDataType.Component) {
            // An item column can only be VARCHAR, sized by the item's own max_length. Any other
            // item type throws.
            if (arrayItem.getDataType() == GOTDataType.String) {
                return String.format("VARCHAR(%s)", arrayItem.getMax_length());
            } else {
                throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
            }
        } else if (dataType == GOTDataType.DateTime) {
            return "DATETIME";
        } else if (dataType == GOTDataType.Blob) {
            return "LONGBLOB";
        } else if (dataType == GOTDataType.Clob) {
            return "LONGTEXT";
        } else {
            throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
        }
    }


}
