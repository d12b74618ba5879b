/*
 * Checks and reconciles table structure between a data dictionary (tables, fields, component array
 * items and indexes) and a physical database. validateGotDatabase compares the two in both
 * directions at once. validateDatabaseData probes existing rows to see whether shorter lengths,
 * smaller scales or new unique indexes would clash with stored data. compareGotDatabase diffs two
 * dictionaries by id, and modifyDatabase applies such a diff to the database inside one
 * transaction through five ordered steps. Each public method brackets its work with
 * monitor.onStart and onComplete, sends every finding through onWorked, and passes a caught
 * exception to onException instead of rethrowing it. A Component field maps to one physical column
 * per array item, named field_item.
 */
package info.dravedor.got.merge;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveAction;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Keeps no per-call state in fields: all working data lives in parameters and locals, and the only
 * static member is the logger.
 */
public class MergeDatabaseImpl implements MergeDatabase {
	/**
	 * Receives timing and trace lines only; findings meant for the user go to the ProgressMonitor
	 * instead.
	 */
	private static Logger log = Logger.getLogger(MergeDatabaseImpl.class);

	/**
	 * Splits the consistency check into two independent runnables on the shared executor and
	 * blocks until both have ended. Both runnables call the same monitor at the same time, so its
	 * onWorked must accept calls from two threads and may receive their messages interleaved.
	 */
	@Override
	public void validateGotDatabase(final Datadictionary datadictionary, final Database database,
			final ProgressMonitor monitor) {
		log.info("validateGotDatabase start");
		long startTimeMillis = System.currentTimeMillis();
		try {
			// Called before either task is submitted, so the monitor sees the start before any
			// onWorked call from a worker thread.
			monitor.onStart();

			// 正向比较
			Runnable got2DBRunnable = new Runnable() {
				@Override
				public void run() {
					log.debug("正向比较：got-->database");
					long start = System.currentTimeMillis();
					Collection<Table> datadictionaryTables = datadictionary.readerTables();
					// Passes parallel=false, so this worker thread walks the dictionary tables one
					// by one. The fork-join branch would issue many readerTable calls against the
					// Database concurrently.
					validateGotToDatabase(datadictionaryTables, database, monitor, false);
					log.debug(String.format("validate got-->database finish %s ms", System.currentTimeMillis() - start));
				}
			};

			// 反向比较
			Runnable db2GOTRunnable = new Runnable() {
				@Override
				public void run() {
					log.debug("反向比较：database-->got");
					long start = System.currentTimeMillis();
					Collection<Table> databaseTables = database.readerTables();
					// Also passes parallel=false, so the reverse check runs sequentially on its
					// own worker thread while the forward check runs on the other.
					validateDatabaseToGot(databaseTables, datadictionary, monitor, false);
					log.debug(String.format("validate database-->got finish %s ms", System.currentTimeMillis() - start));
				}
			};

			// Both tasks start as soon as they are submitted; waiting happens only in the get
			// calls below.
			Future<?> got2DBFuture = ExecutorServiceUtils.submit(got2DBRunnable);
			Future<?> db2GOTFuture = ExecutorServiceUtils.submit(db2GOTRunnable);
			// An exception thrown inside either runnable comes out of get as an ExecutionException
			// and is passed to onException. The second is awaited even when the first fails, so
			// onComplete runs only after both have ended.
			try {
				got2DBFuture.get();
			} finally {
				db2GOTFuture.get();
			}
		} catch (Exception e) {
			// Besides execution failures, this also receives an InterruptedException from either
			// get; onComplete still follows in the finally block.
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		// The elapsed time covers both tasks and all monitor callbacks, since both futures have
		// been awaited by this point.
		log.info(String.format("validateGotDatabase finish %s ms", System.currentTimeMillis() - startTimeMillis));
	}

	/**
	 * 验证数据字典中的数据表与数据库的一致性：判断数据库的表是否存在、字段是否存在、长度、类型是否存在不一致，索引是否存在
	 * 
	 * @param datadictionaryTables 数据字典
	 * @param database             数据库
	 * @param monitor
	 * @param parallel             是否支持多线程，具备一个条件：支持数据库访问的线程安全
	 */
	private void validateGotToDatabase(Collection<Table> datadictionaryTables, Database database,
			ProgressMonitor monitor, boolean parallel) {
		// In the parallel branch the tables are cut into a fork-join tree whose leaves each run
		// the sequential check; otherwise the whole collection is checked on the current thread.
		if (parallel) {
			// A local class, so it can read the effectively final database and monitor parameters
			// without fields of its own.
			class ValidateGOTDatabaseTask extends RecursiveAction {
				/**
				 * Copies the input into its own ArrayList, so any Collection can be split with
				 * subList and each child holds a separate list rather than a view of its parent.
				 */
				private List<Table> tables = new ArrayList<>();

				ValidateGOTDatabaseTask(Collection<Table> datadictionaryTables) {
					tables.addAll(datadictionaryTables);
				}

				@Override
				protected void compute() {
					// Leaves hold at most 20 tables. For example, 45 tables split into 22 and 23;
					// each of these is still above 20 and splits again into 11/11 and 11/12,
					// giving four leaves that are checked sequentially.
					int minFork = 20;
					if (tables.size() <= minFork) {
						doValidateGotToDatabase(tables, database, monitor);
					} else {
						// 把Collection的数均分给左右树执行
						ValidateGOTDatabaseTask leftTask = new ValidateGOTDatabaseTask(
								tables.subList(0, tables.size() / 2));
						leftTask.fork();
						ValidateGOTDatabaseTask rightTask = new ValidateGOTDatabaseTask(
								tables.subList(tables.size() / 2, tables.size()));
						rightTask.fork();
						// Both children are joined before compute returns, so the invoke call at
						// the root blocks until every leaf has finished.
						leftTask.join();
						rightTask.join();
					}
				}
			}

			// Blocks until the whole tree has completed; an exception thrown in a leaf comes back
			// through this call.
			ExecutorServiceUtils.invoke(new ValidateGOTDatabaseTask(datadictionaryTables));
		} else {
			doValidateGotToDatabase(datadictionaryTables, database, monitor);
		}
	}

	/**
	 * For each dictionary table it looks up the physical table by its database name and then
	 * checks, in order, the primary key, every field and every index. Each mismatch becomes one
	 * onWorked call keyed by the dictionary table's id and logical name. Nothing is returned; the
	 * findings reach the caller only through the monitor.
	 */
	private void doValidateGotToDatabase(Collection<Table> tables, Database database, ProgressMonitor monitor) {
		for (Table datadictionaryTable : tables) {

			// The lookup uses the database table name, while every message below shows the logical
			// table name.
			Table databaseTable = database.readerTable(datadictionaryTable.getDBTableName());

			if (databaseTable == null) {
				monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
						String.format("数据库【%s】表不存在", datadictionaryTable.getTableName()));
				// When the physical table is missing, its fields and indexes are skipped, so a
				// missing table gives exactly one message.
				continue;
			}

			// 主键索引名称是否一致
			TableIndex pk_datadictionary = datadictionaryTable.getPrimaryIndex();
			TableIndex pk_database = databaseTable.getPrimaryIndex();// 如果不存在，就是null
			// The message is produced when either side lacks a primary key (including when both
			// lack one) or when the two primary index names differ.
			if (pk_datadictionary == null || pk_database == null
					|| !pk_datadictionary.getIndexName().equals(pk_database.getIndexName())) {
				monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
						String.format("【%s】主键索引不一致", datadictionaryTable.getTableName()));
			}

			final List<TableField> datadictionaryFields = datadictionaryTable.getTableFields();

			// 遍历字段
			for (TableField datadictionaryField : datadictionaryFields) {

				// A Component field has no column of its own; each array item is stored as a
				// column named field_item. For example, field amount with items cny and usd is
				// checked against columns amount_cny and amount_usd.
				if (datadictionaryField.getDataType() == GOTDataType.Component) {
					// 维度项的长度、类型是否一致。维度项的名称因为拆箱了，所以不需要比较
					List<ArrayItem> datadictionaryArrayItems = datadictionaryField.getArrayItems();
					for (ArrayItem datadictionaryArrayItem : datadictionaryArrayItems) {

						TableField databaseField = databaseTable
								.getTableFieldByName(String.format("%s_%s", datadictionaryField.getFieldName(),
										datadictionaryArrayItem.getItemName()));// 检查具体拆箱后的字段

						if (databaseField == null) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("数据库【%s】表不存在【%s_%s】字段", datadictionaryTable.getTableName(),
											datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
							continue;
						}
						// A type mismatch skips the length and scale checks for this item, because
						// those checks assume that both sides have the same type.
						if (datadictionaryArrayItem.getDataType() != databaseField.getDataType()) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s_%s】字段数据类型不一致", datadictionaryTable.getTableName(),
											datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
							continue;
						}
						// Length is compared only for String items and scale only for Decimal
						// items, so each of the two checks can add at most one message per item.
						if (datadictionaryArrayItem.getDataType() == GOTDataType.String
								&& datadictionaryArrayItem.getMax_length() != databaseField.getMax_length()) {
							// 字段长度不一致，只是提示
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s_%s】字段长度不一致", datadictionaryTable.getTableName(),
											datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
						}
						if (datadictionaryArrayItem.getDataType() == GOTDataType.Decimal
								&& datadictionaryArrayItem.getScale() != databaseField.getScale()) {
							// 小数位数不一致，直接提示
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s_%s】字段小数位数不一致", datadictionaryTable.getTableName(),
											datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
						}
					}

				} else {
					// 检查数据库中是否存在该字段
					TableField databaseField = databaseTable.getTableFieldByName(datadictionaryField.getFieldName());
					// A missing column ends the checks for this field; its type, length and
					// nullability cannot be compared.
					if (databaseField == null) {

						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("数据库【%s】表不存在【%s】字段", datadictionaryTable.getTableName(),
										datadictionaryField.getFieldName()));
						continue;
					}

					// 数据类型是否一致
					if (datadictionaryField.getDataType() != databaseField.getDataType()) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("【%s】表【%s】字段数据类型不一致", datadictionaryTable.getTableName(),
										databaseField.getFieldName()));
						continue;
					}

					// 字符长度是否不一致
					if (datadictionaryField.getDataType() == GOTDataType.String
							&& datadictionaryField.getMax_length() != databaseField.getMax_length()) {

						// 字段长度不一致，只是提示
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("【%s】表【%s】字段长度不一致", datadictionaryTable.getTableName(),
										datadictionaryField.getFieldName()));
					}

					// 小数位数是否不一致
					if (datadictionaryField.getDataType() == GOTDataType.Decimal
							&& datadictionaryField.getScale() != databaseField.getScale()) {
						// 小数位数不一致，直接提示
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("【%s】表【%s】字段小数位数不一致", datadictionaryTable.getTableName(),
										datadictionaryField.getFieldName()));
					}

					// 日期字段，比较是否允许为空
					if ((datadictionaryField.getDataType() == GOTDataType.Date
							|| datadictionaryField.getDataType() == GOTDataType.Time
							|| datadictionaryField.getDataType() == GOTDataType.DateTime)) {
						// Nullability is compared only for the three date and time types; other
						// field types are not checked for it here.
						if (datadictionaryField.isAllowNull() != databaseField.isAllowNull()) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s】字段NotNull不一致", datadictionaryTable.getTableName(),
											datadictionaryField.getFieldName()));
						}
					}
				}
			}

			// 索引是否存在、是否一致
			List<TableIndex> datadictionaryIndexs = datadictionaryTable.getTableIndexs();
			// Dictionary indexes are matched to database indexes by name, so a renamed index shows
			// up as missing rather than as changed.
			for (TableIndex datadictionaryIndex : datadictionaryIndexs) {
				TableIndex databaseIndex = databaseTable.getTableIndexByName(datadictionaryIndex.getIndexName());

				if (databaseIndex == null) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String
							.format("数据库【%s】表不存在【%s】索引", databaseTable.getTableName(), datadictionaryIndex.getIndexName()));
					continue;
				}

				// 唯一性是否一致
				if (datadictionaryIndex.isUnique() != databaseIndex.isUnique()) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
							String.format("【%s】表【%s】索引唯一性不一致", datadictionaryTable.getTableName(),
									datadictionaryIndex.getIndexName()));
				}

				// 索引列是否一致，先比较数量，再按顺序比较内容
				List<String> datadictionaryIndexFields = datadictionaryIndex.getIndexFields();
				List<String> databaseIndexFields = databaseIndex.getIndexFields();
				// Column lists are compared by size first and then position by position. For
				// example, [a, b] against [b, a] has the same size but differs at position 0, so
				// it is reported.
				if (datadictionaryIndexFields.size() != databaseIndexFields.size()) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
							String.format("【%s】表【%s】索引的索引列不一致", datadictionaryTable.getTableName(),
									datadictionaryIndex.getIndexName()));
				} else {
					// 长度一致了，再比较内容，顺序不同也视为不一致
					for (int i = 0; i < datadictionaryIndexFields.size(); i++) {
						if (!datadictionaryIndexFields.get(i).equals(databaseIndexFields.get(i))) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s】索引的索引列不一致", datadictionaryTable.getTableName(),
											datadictionaryIndex.getIndexName()));
							// Stops after the first differing position, so each index gives at
							// most one column message.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 反向检查数据字典中的数据表与数据库的一致性：判断数据库的表是否存在、字段是否存在（不检查数据类型），索引是否存在
	 * 
	 * @param databaseTables 数据库表
	 * @param datadictionary 数据字典
	 * @param monitor
	 * @param parallel       是否支持多线程
	 */
	private void validateDatabaseToGot(Collection<Table> databaseTables, Datadictionary datadictionary,
			ProgressMonitor monitor, boolean parallel) {
		// Same structure as the forward check: in the parallel branch the database tables are
		// split into a fork-join tree of at most 20 tables per leaf; otherwise they are checked on
		// the current thread.
		if (parallel) {
			class ValidateDatabaseGOTTask extends RecursiveAction {
				private List<Table> tables = new ArrayList<>();

				ValidateDatabaseGOTTask(Collection<Table> databaseTables) {
					tables.addAll(databaseTables);
				}

				@Override
				protected void compute() {
					int minFork = 20;
					if (tables.size() <= minFork) {
						// Leaves call the sequential reverse check with the dictionary and monitor
						// captured from the enclosing method.
						doValidateDatabaseToGot(tables, datadictionary, monitor);
					} else {
						// 把Collection的数均分给左右树执行
						ValidateDatabaseGOTTask leftTask = new ValidateDatabaseGOTTask(
								tables.subList(0, tables.size() / 2));
						leftTask.fork();
						ValidateDatabaseGOTTask rightTask = new ValidateDatabaseGOTTask(
								tables.subList(tables.size() / 2, tables.size()));
						rightTask.fork();
						leftTask.join();
						rightTask.join();
					}
				}
			}

			ExecutorServiceUtils.invoke(new ValidateDatabaseGOTTask(databaseTables));
		} else {
			doValidateDatabaseToGot(databaseTables, datadictionary, monitor);
		}
	}

	/**
	 * Walks the physical tables and reports only what exists in the database but not in the
	 * dictionary: tables, columns and indexes. Types, lengths and index columns are not compared
	 * in this direction.
	 */
	private void doValidateDatabaseToGot(Collection<Table> tables, Datadictionary datadictionary,
			ProgressMonitor monitor) {
		for (Table databaseTable : tables) {

			// The physical table is mapped to its dictionary table through getGOTTableName, the
			// counterpart of the getDBTableName lookup used in the forward check.
			Table datadictionaryTable = datadictionary.readerTable(databaseTable.getGOTTableName());
			if (datadictionaryTable == null) {
				// There is no dictionary table, so the message carries a null table id and the
				// physical table name.
				monitor.onWorked(null, databaseTable.getTableName(),
						String.format("got【%s】表不存在", databaseTable.getTableName()));
				// Columns and indexes of a table unknown to the dictionary are not reported one by
				// one.
				continue;
			}

			List<TableField> databaseFields = databaseTable.getTableFields();
			for (TableField databaseField : databaseFields) {

				// 获取got对应的字段
				TableField datadictionaryField = datadictionaryTable.getTableFieldByName(databaseField.getFieldName());
				// An exact name miss may still be the column of a component array item, which is
				// stored as field_item, so the name is tried again in split form.
				if (datadictionaryField == null) {

					if (databaseField.getFieldName().contains("_")) {
						// 最后一个”_“之前的文字
						int index = databaseField.getFieldName().lastIndexOf("_");

						datadictionaryField = datadictionaryTable
								.getTableFieldByName(databaseField.getFieldName().substring(0, index));
						// When the prefix names a dictionary field, the column is reported only if
						// that field has no item with the suffix name; when the prefix names no
						// field, the column is reported at once.
						if (datadictionaryField != null) {

							ArrayItem datadictionaryArrayItem = datadictionaryField.getArrayItemByName(
									databaseField.getFieldName().substring(index + 1, databaseField.getFieldName().length()));
							if (datadictionaryArrayItem == null) {
								monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
										String.format("got【%s】表不存在【%s】字段", databaseTable.getTableName(), databaseField.getFieldName()));
							}
						} else {

							monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
									String.format("got【%s】表不存在【%s】字段", databaseTable.getTableName(), databaseField.getFieldName()));
						}
					} else {

						// A column name without an underscore cannot be an array item column, so
						// an exact miss is final.
						monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
								String.format("got【%s】表不存在【%s】字段", databaseTable.getTableName(), databaseField.getFieldName()));
					}
				}
			}

			List<TableIndex> databaseIndexs = databaseTable.getTableIndexs();
			// Indexes are matched by name only; an index present on both sides is not compared
			// further here.
			for (TableIndex databaseIndex : databaseIndexs) {
				TableIndex datadictionaryIndex = datadictionaryTable.getTableIndexByName(databaseIndex.getIndexName());
				if (datadictionaryIndex == null) {
					monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
							String.format("got【%s】表不存在【%s】索引", databaseTable.getTableName(), databaseIndex.getIndexName()));
				}
			}
		}
	}

	/**
	 * Treats the source dictionary as the structure currently in the database and the target as
	 * the one about to be applied, and checks only changes that could lose data. For each
	 * narrowing it asks the database about the stored values. For example, a String field going
	 * from length 50 to 20 calls maximumLength: a longest stored value of 18 passes, while one of
	 * 30 is reported as overflow.
	 */
	@Override
	public void validateDatabaseData(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary,
			Database database, ProgressMonitor monitor) {
		log.info("开始校验数据兼容性");
		long startTimeMillis = System.currentTimeMillis();

		try {
			monitor.onStart();

			long startReaderTimeMillis = System.currentTimeMillis();
			// Both dictionaries are read on the calling thread one after the other, and each read
			// is timed separately.
			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			log.debug(String.format("reader source datadictionary finished %s ms",
					System.currentTimeMillis() - startReaderTimeMillis));
			startReaderTimeMillis = System.currentTimeMillis();
			Collection<Table> targetTables = targetDatadictionary.readerTables();
			log.debug(String.format("reader target datadictionary finished %s ms",
					System.currentTimeMillis() - startReaderTimeMillis));

			for (Table sourceTable : sourceTables) {
				log.debug("validateDatabaseData " + sourceTable.getTableName());

				Table targetTable = null;
				// Tables are paired by id through a linear scan, so a table renamed between the
				// dictionaries is still checked against its own counterpart.
				for (Table table : targetTables) {
					if (sourceTable.getTableId().equals(table.getTableId())) {
						targetTable = table;
						break;
					}
				}
				// Source tables that have no target (dropped tables) are skipped. Target-only
				// tables have no rows yet and are never visited in this loop.
				if (targetTable != null) {
					List<TableField> sourceFields = sourceTable.getTableFields();
					for (TableField sourceField : sourceFields) {
						// Fields are paired by id, but the database query below uses the source
						// field name, because the physical column still carries the old name.
						TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
						if (targetField != null) {
							if (sourceField.getDataType() == GOTDataType.String) {
								// Only a shrinking length leads to a query; equal or growing
								// lengths cannot cut off stored values.
								if (sourceField.getMax_length() > targetField.getMax_length()) {

									int maximumLength = database.maximumLength(sourceTable.getDBTableName(),
											sourceField.getFieldName());
									if (maximumLength > targetField.getMax_length()) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】字段长度改小【%s-->%s】，存在数据溢出",
														sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getMax_length(),
														targetField.getMax_length()));
									}
								}
							} else if (sourceField.getDataType() == GOTDataType.Decimal) {
								// For example, a scale going from 4 to 2 with stored values having
								// up to 3 decimal places is reported; values with at most 2 places
								// pass.
								if (sourceField.getScale() > targetField.getScale()) {

									int maximumScale = database.maximumScale(sourceTable.getDBTableName(),
											sourceField.getFieldName());
									if (maximumScale > targetField.getScale()) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
												.format("【%s】表【%s】字段小数位数改小【%s-->%s】，存在数据溢出", sourceTable.getTableName(),
														sourceField.getFieldName(), sourceField.getScale(), targetField.getScale()));
									}
								}
							} else if (sourceField.getDataType() == GOTDataType.Component) {
								// 针对枚举字段的修改，由于数据库中不存在枚举的元数据，所以不比较
								List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
								for (ArrayItem sourceArrayItem : sourceArrayItems) {
									ArrayItem targetArrayItem = targetField
											.getArrayItemById(sourceArrayItem.getItemId());

									if (targetArrayItem != null) {
										if (sourceArrayItem.getDataType() == GOTDataType.String) {
											if (sourceArrayItem.getMax_length() > targetArrayItem.getMax_length()) {

												// The probed column name is formed from the source
												// field and item names, matching the current
												// physical layout field_item.
												int maximumLength = database.maximumLength(sourceTable.getDBTableName(),
														String.format("%s_%s", sourceField.getFieldName(),
																sourceArrayItem.getItemName()));
												if (maximumLength > targetArrayItem.getMax_length()) {
													monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
															String.format("【%s】表【%s.%s】字段长度改小【%s-->%s】，存在数据溢出",
																	sourceTable.getTableName(), sourceField.getFieldName(),
																	sourceArrayItem.getItemName(), sourceArrayItem.getMax_length(),
																	targetArrayItem.getMax_length()));
												}
											}
										} else {
											throw new RuntimeException(String.format("暂不支持的维度项数据类型【%s %s %s %s】",
													sourceTable.getTableName(), sourceField.getFieldName(),
													sourceArrayItem.getItemName(), sourceArrayItem.getDataType()));
										}
									}
								}
							}
						}
					}

					// 索引未调整的，不处理。调整为唯一时，校验现有数据是否满足唯一性
					List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
					// Indexes are paired by id. Indexes dropped in the target are not considered,
					// and a unique index becoming non-unique needs no data check.
					for (TableIndex sourceIndex : sourceIndexs) {
						TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
						if (targetIndex != null) {
							// A non-unique index becoming unique: the target index columns are
							// translated back to current column names, and the database is asked
							// whether the existing rows are already unique on them.
							if (!sourceIndex.isUnique() && targetIndex.isUnique()) {
								// 由目标索引列，获取源表中对应的字段列表
								List<String> list = new ArrayList<>();
								// Each target column is resolved to a target field or array item,
								// matched by id to the source side, and then renamed with the
								// source names. Columns that have no source counterpart do not
								// exist in the database yet, so they are left out of the list.
								for (String indexColumn : targetIndex.getIndexFields()) {
									// 维度项
									if (targetIndex.getArrayItem(indexColumn) != null) {
										String arrayItemName = targetIndex.getArrayItem(indexColumn);
										// Strips the item name and its underscore from the column
										// name. For example, amount_cny with item cny gives 10 - 3
										// - 1 = 6 characters, which is amount.
										String fieldName = indexColumn.substring(0,
												indexColumn.length() - arrayItemName.length() - 1);

										TableField targetIndexField = targetTable.getTableFieldByName(fieldName);
										TableField.ArrayItem targetArrayItem = targetIndexField
												.getArrayItemByName(arrayItemName);
										TableField sourceIndexField = sourceTable
												.getTableFieldById(targetArrayItem.getTableField().getFieldId());
										if (sourceIndexField != null) {
											TableField.ArrayItem sourceArrayItem = sourceIndexField
													.getArrayItemById(targetArrayItem.getItemId());

											// 源表中存在字段和维度项
											if (sourceArrayItem != null) {
												list.add(String.format("%s_%s", sourceIndexField.getFieldName(),
														sourceArrayItem.getItemName()));
											}
										}
									} else {
										TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
										TableField sourceIndexField = sourceTable
												.getTableFieldById(targetIndexField.getFieldId());
										if (sourceIndexField != null) {
											list.add(sourceIndexField.getFieldName());
										}
									}
								}

								// The query runs against the source table name and the translated
								// source column names, which are the names that physically exist
								// at this point.
								boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(),
										list.toArray(new String[list.size()]));
								if (!uniqueColumn) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引修改为唯一索引，数据不满足唯一性", sourceTable.getTableName(),
													sourceIndex.getIndexName()));
								}
							} else if (sourceIndex.isUnique() && targetIndex.isUnique()) {
								// 原索引也是唯一索引时，仅在索引列发生变化时才校验
								boolean indexColumnChange = false;
								// A change in column count counts as a change. With equal counts,
								// each target column is mapped back to source names and tested for
								// membership in the source index columns, so a pure reordering
								// such as [a, b] to [b, a] is not counted here.
								if (sourceIndex.getIndexFields().size() != targetIndex.getIndexFields().size()) {
									indexColumnChange = true;
								} else {
									for (String indexColumn : targetIndex.getIndexFields()) {
										// 维度项
										if (targetIndex.getArrayItem(indexColumn) != null) {
											String arrayItemName = targetIndex.getArrayItem(indexColumn);
											String fieldName = indexColumn.substring(0,
													indexColumn.length() - arrayItemName.length() - 1);

											TableField targetIndexField = targetTable.getTableFieldByName(fieldName);
											TableField.ArrayItem targetArrayItem = targetIndexField
													.getArrayItemByName(arrayItemName);
											TableField sourceIndexField = sourceTable
													.getTableFieldById(targetArrayItem.getTableField().getFieldId());
											if (sourceIndexField != null) {
												TableField.ArrayItem sourceArrayItem = sourceIndexField
														.getArrayItemById(targetArrayItem.getItemId());

												// 源表中存在字段和维度项
												if (sourceArrayItem != null) {
													if (!sourceIndex.getIndexFields()
															.contains(String.format("%s_%s",
																	sourceIndexField.getFieldName(),
																	sourceArrayItem.getItemName()))) {
														// 源索引中不存在
														indexColumnChange = true;
													}
												} else {
													indexColumnChange = true;
												}
											} else {
												indexColumnChange = true;
											}
										} else {
											TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
											if (targetIndexField == null) {

												throw new RuntimeException(
														String.format("【%s】表【%s %s】索引列关联的字段不存在",
																targetTable.getTableName(), targetIndex.getIndexName(), indexColumn));
											}
											TableField sourceIndexField = sourceTable
													.getTableFieldById(targetIndexField.getFieldId());
											if (sourceIndexField != null) {
												if (!sourceIndex.getIndexFields()
														.contains(sourceIndexField.getFieldName())) {
													// 源索引中不存在，但是字段存在，则表明索引列中调整新增的
													indexColumnChange = true;
												}
											} else {
												indexColumnChange = true;
											}
										}
									}
								}

								// Only an index whose columns changed is rechecked. The list is
								// built from target columns that already exist in the source,
								// using their source names.
								if (indexColumnChange) {
									// 由目标索引列，获取源表中对应的字段列表
									List<String> list = new ArrayList<>();
									for (String indexColumn : targetIndex.getIndexFields()) {
										// 维度项
										if (targetIndex.getArrayItem(indexColumn) != null) {
											String arrayItemName = targetIndex.getArrayItem(indexColumn);
											String fieldName = indexColumn.substring(0,
													indexColumn.length() - arrayItemName.length() - 1);

											TableField targetIndexField = targetTable.getTableFieldByName(fieldName);
											TableField.ArrayItem targetArrayItem = targetIndexField
													.getArrayItemByName(arrayItemName);
											TableField sourceIndexField = sourceTable
													.getTableFieldById(targetArrayItem.getTableField().getFieldId());
											if (sourceIndexField != null) {
												TableField.ArrayItem sourceArrayItem = sourceIndexField
														.getArrayItemById(targetArrayItem.getItemId());

												// 源表中存在字段和维度项
												if (sourceArrayItem != null) {
													if (!sourceIndex.getIndexFields()
															.contains(String.format("%s_%s",
																	sourceIndexField.getFieldName(),
																	sourceArrayItem.getItemName()))) {
														// 源索引中不存在，但是字段存在，则表明索引列中调整新增的
														indexColumnChange = true;
													}
													list.add(String.format("%s_%s", sourceIndexField.getFieldName(),
															sourceArrayItem.getItemName()));
												} else {
													indexColumnChange = true;
												}
											} else {
												indexColumnChange = true;
											}
										} else {
											TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
											if (targetIndexField == null) {

												throw new RuntimeException(
														String.format("【%s】表【%s %s】索引列关联的字段不存在",
																targetTable.getTableName(), targetIndex.getIndexName(), indexColumn));
											}
											TableField sourceIndexField = sourceTable
													.getTableFieldById(targetIndexField.getFieldId());
											if (sourceIndexField != null) {

												list.add(sourceIndexField.getFieldName());
											} else {
												indexColumnChange = true;
											}
										}
									}
									// If none of the target columns exists yet, there are no
									// stored values to test. The table then counts as unique only
									// when it has at most one row; with two or more rows the index
									// is reported.
									boolean uniqueColumn = false;
									if (list.isEmpty()) {
										int rowCount = database.getRowCount(sourceTable.getDBTableName());
										if (rowCount <= 1) {
											uniqueColumn = true;
										}
									} else {
										uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(),
												list.toArray(new String[list.size()]));
									}
									if (!uniqueColumn) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
												.format("【%s】表新增【%s】唯一索引，数据不满足唯一性", sourceTable.getTableName(),
														targetIndex.getIndexName()));
									}
								}
							}
						}
					}

					// 目标数据字典新增的索引校验
					int size = targetTable.getTableIndexs().size();
					for (int j = 0; j < size; j++) {
						TableIndex targetIndex = targetTable.getTableIndexs().get(j);
						// A target index with no source id is new; only unique new indexes can
						// conflict with stored rows, so non-unique ones are skipped.
						if (sourceTable.getTableIndexById(targetIndex.getIndexId()) == null) {
							// 索引新增，并且唯一
							if (targetIndex.isUnique()) {

								// 由目标索引列，获取源表中对应的字段列表
								List<String> list = new ArrayList<>();
								for (String indexColumn : targetIndex.getIndexFields()) {
									// 维度项
									if (targetIndex.getArrayItem(indexColumn) != null) {
										String arrayItemName = targetIndex.getArrayItem(indexColumn);
										String fieldName = indexColumn.substring(0,
												indexColumn.length() - arrayItemName.length() - 1);

										TableField targetIndexField = targetTable.getTableFieldByName(fieldName);
										TableField.ArrayItem targetArrayItem = targetIndexField
												.getArrayItemByName(arrayItemName);
										TableField sourceIndexField = sourceTable
												.getTableFieldById(targetArrayItem.getTableField().getFieldId());
										if (sourceIndexField != null) {
											TableField.ArrayItem sourceArrayItem = sourceIndexField
													.getArrayItemById(targetArrayItem.getItemId());

											// 源表中存在字段和维度项
											if (sourceArrayItem != null) {
												list.add(String.format("%s_%s", sourceIndexField.getFieldName(),
														sourceArrayItem.getItemName()));
											}
										}
									} else {
										TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
										TableField sourceIndexField = sourceTable
												.getTableFieldById(targetIndexField.getFieldId());
										if (sourceIndexField != null) {
											list.add(sourceIndexField.getFieldName());
										}
									}
								}
								// Uses the same column translation as the changed-index case
								// above, so only columns already present in the source table reach
								// the query.
								boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(),
										list.toArray(new String[list.size()]));
								if (!uniqueColumn) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
											.format("【%s】表新增【%s】唯一索引，数据不满足唯一性", sourceTable.getTableName(), targetIndex.getIndexName()));
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info(String.format("数据兼容性校验完成，耗时：%s ms", System.currentTimeMillis() - startTimeMillis));
	}

	/**
	 * Diffs two dictionaries without touching a database and reports every difference as a
	 * message. A first pass over the source tables reports deletions, renames and attribute
	 * changes; a second pass over the target tables reports additions. Everything is paired by id,
	 * so a renamed table, field, item or index is reported as a rename rather than as a deletion
	 * plus an addition.
	 */
	@Override
	public void compareGotDatabase(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary,
			ProgressMonitor monitor) {
		log.info("开始数据结构比较...");
		long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();

			long startReaderTime = System.currentTimeMillis();

			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			log.info(String.format("reader source datadictionary finished %s ms",
					System.currentTimeMillis() - startReaderTime));

			startReaderTime = System.currentTimeMillis();
			Collection<Table> targetTables = targetDatadictionary.readerTables();
			log.info(String.format("reader target datadictionary finished %s ms",
					System.currentTimeMillis() - startReaderTime));

			for (Table sourceTable : sourceTables) {
				log.trace("compare table：" + sourceTable.getTableName());

				// Returns null when the id no longer exists in the target, which marks the table
				// as deleted.
				Table targetTable = searchTableForId(sourceTable.getTableId(), targetTables);

				if (targetTable == null) {
					// 表被删除了
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
							String.format("删除【%s】表", sourceTable.getTableName()));
					// A deleted table's fields and indexes are not listed one by one.
					continue;

				} else {
					// 表重命名
					if (!sourceTable.getTableName().equals(targetTable.getTableName())) {
						// A rename is only reported; the comparison of fields and indexes then
						// continues against the renamed target table.
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表重命名为【%s】", sourceTable.getTableName(), targetTable.getTableName()));

					}
				}
				List<TableField> sourceFields = sourceTable.getTableFields();
				for (TableField sourceField : sourceFields) {
					TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						// 字段被删除了
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段删除",
								sourceTable.getTableName(), sourceField.getFieldName()));
						// A deleted field needs no further checks; the next source field is
						// examined.
						continue;
					} else {
						// 字段重命名
						if (!sourceField.getFieldName().equals(targetField.getFieldName())) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.getFieldName(), targetField.getFieldName()));
						}
					}

					if (sourceField.getDataType() != targetField.getDataType()) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】字段数据类型改变【%s-->%s】", sourceTable.getTableName(),
										sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
						// A type change is reported once, and the type-specific checks that follow
						// are skipped for this field.
						continue;
					} else {

						if (sourceField.getDataType() == GOTDataType.String) {
							// 字段长度是否改变
							if (sourceField.getMax_length() != targetField.getMax_length()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段长度改变【%s-->%s】", sourceTable.getTableName(),
												sourceField.getFieldName(), sourceField.getMax_length(),
												targetField.getMax_length()));
							}
						} else if (sourceField.getDataType() == GOTDataType.Decimal) {
							// 小数位数是否改变
							if (sourceField.getScale() != targetField.getScale()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段小数位数改变【%s-->%s】", sourceTable.getTableName(),
												sourceField.getFieldName(), sourceField.getScale(), targetField.getScale()));
							}
						} else if (sourceField.getDataType() == GOTDataType.Component) {

							List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
							// Array items are paired by id, and each can be reported as deleted,
							// renamed, changed in type or changed in length. An item that keeps a
							// type other than String throws, and the catch at the end of the
							// method stops the whole comparison.
							for (ArrayItem sourceArrayItem : sourceArrayItems) {
								ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
								if (targetArrayItem == null) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s_%s】字段删除", sourceTable.getTableName(),
													sourceField.getFieldName(), sourceArrayItem.getItemName()));
									continue;
								}

								// 字段重命名
								if (!sourceArrayItem.getItemName().equals(targetArrayItem.getItemName())) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s_%s】字段重命名【%s-->%s】", sourceTable.getTableName(),
													sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceArrayItem.getItemName(),
													targetArrayItem.getItemName()));
								}

								if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s_%s】字段数据类型改变【%s-->%s】", sourceTable.getTableName(),
													sourceField.getFieldName(), sourceArrayItem.getItemName(),
													sourceArrayItem.getDataType(), targetArrayItem.getDataType()));
								} else {
									if (sourceArrayItem.getDataType() == GOTDataType.String) {
										// 字段长度是否改变
										if (sourceArrayItem.getMax_length() != targetArrayItem.getMax_length()) {
											monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
													String.format("【%s】表【%s_%s】字段长度改变【%s-->%s】", sourceTable.getTableName(),
															sourceField.getFieldName(), sourceArrayItem.getItemName(),
															sourceArrayItem.getMax_length(), targetArrayItem.getMax_length()));
										}
									} else {
										throw new RuntimeException(String.format("维度项暂不支持的数据类型【%s %s_%s %s】",
												sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(),
												sourceArrayItem.getDataType()));
									}
								}
							}
						} else if (sourceField.getDataType() == GOTDataType.Enum) {
							// 比较继承的枚举：枚举项删除与枚举值调整
							Element sourceTableElement = sourceDatadictionary.getTableElement(sourceTable.getTableName());
							if (sourceTableElement == null) {
								throw new ERPException(String.format("源数据字典不存在%s表", sourceTable.getTableName()));
							}

							Element targetTableElement = targetDatadictionary.getTableElement(targetTable.getTableName());
							if (targetTableElement == null) {
								throw new ERPException(String.format("目标数据字典不存在%s表", targetTable.getTableName()));
							}

							// A single XPath serves both dictionaries, because the fields were
							// paired by id and so share the same id attribute.
							String xpath = String.format("./TableFields/TableField[@id='%s']", sourceField.getFieldId());
							Element sourceFieldElement = (Element) sourceTableElement.selectSingleNode(xpath);
							Element targetFieldElement = (Element) targetTableElement.selectSingleNode(xpath);

							String sourceEnumId = GOTPropertyUtils.getPropertyAttributeValue(sourceFieldElement, "Extends",
									"refentityid");
							String targetEnumId = GOTPropertyUtils.getPropertyAttributeValue(targetFieldElement, "Extends",
									"refentityid");
							// Items are compared only when both fields inherit the same enum; any
							// other case is written to the log as a structure warning and is not
							// sent to the monitor.
							if (sourceEnumId != null && targetEnumId != null && sourceEnumId.equals(targetEnumId)) {
								// 比较枚举下的每一项
								Element sourceEnum = sourceDatadictionary
										.getEnumElement(GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends"));
								Element targetEnum = targetDatadictionary
										.getEnumElement(GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends"));

								List<Element> sourceEnumItems = sourceEnum.selectNodes("./EnumItem");
								// Enum items are paired by their id attribute. Deleted items and
								// changed Value properties are reported, while items added in the
								// target are not.
								for (Element sourceEnumItem : sourceEnumItems) {
									Element targetEnumItem = (Element) targetEnum
											.selectSingleNode(String.format("./EnumItem[@id='%s']", sourceEnumItem.attributeValue("id")));

									if (targetEnumItem == null) {
										monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
												String.format("【%s】表【%s】字段继承的Enum【%s %s】删除枚举项【%s %s】", sourceTable.getTableName(),
														sourceField.getFieldName(), sourceEnum.attributeValue("name"),
														GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"), sourceEnumItem.attributeValue("name"),
														GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label")));
									} else {
										if (!GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Value")
												.equals(GOTPropertyUtils.getPropertyValue(targetEnumItem, "Value"))) {
											monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
													String.format("【%s】表【%s】字段继承的Enum【%s %s】枚举项【%s %s】值调整【%s-->%s】",
															sourceTable.getTableName(), sourceField.getFieldName(),
															sourceEnum.attributeValue("name"),
															GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"),
															sourceEnumItem.attributeValue("name"),
															GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label"),
															GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Value"),
															GOTPropertyUtils.getPropertyValue(targetEnumItem, "Value")));
										}
									}
								}
							} else {
								log.warn(String.format("结构错误：%s表%s字段继承不对", sourceTable.getTableName(),
										sourceField.getFieldName()));
							}
						} else if (sourceField.getDataType() == GOTDataType.Date
								|| sourceField.getDataType() == GOTDataType.Time
								|| sourceField.getDataType() == GOTDataType.DateTime) {
							// The message shows NotNull, the negation of allowNull. For example,
							// allowNull going from true to false reads false-->true.
							if (sourceField.isAllowNull() != targetField.isAllowNull()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段NotNull改变【%s-->%s】", sourceTable.getTableName(),
												sourceField.getFieldName(), !sourceField.isAllowNull(), !targetField.isAllowNull()));
							}
						} else {
							// 其他字段类型，暂不处理
						}
					}
				}

				// 比较表中的索引变化
				List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				// Index pairing is by id, so renames, uniqueness changes and column changes are
				// each reported for the same index.
				for (TableIndex sourceIndex : sourceIndexs) {
					TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						// 索引被删除了
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】索引删除", sourceTable.getTableName(), sourceIndex.getIndexName()));
						continue;
					} else {
						// 索引重命名
						if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】索引重命名【%s-->%s】", sourceTable.getTableName(),
											sourceIndex.getIndexName(), sourceIndex.getIndexName(), targetIndex.getIndexName()));
						}
					}

					if (sourceIndex.isUnique() != targetIndex.isUnique()) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】索引唯一性改变【%s-->%s】", sourceTable.getTableName(),
										sourceIndex.getIndexName(), sourceIndex.isUnique(), targetIndex.isUnique()));
					}

					List<String> sourceIndexFields = sourceIndex.getIndexFields();
					List<String> targetIndexFields = targetIndex.getIndexFields();

					// A different column count reports the full source and target column lists
					// together.
					if (sourceIndexFields.size() != targetIndexFields.size()) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),
										sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
					} else {
						// 按顺序逐列比较索引列
						for (int i = 0; i < sourceIndexFields.size(); i++) {
							String sourceIndexFieldName = sourceIndexFields.get(i);
							String targetIndexFieldName = targetIndexFields.get(i);

							// With equal counts, columns are compared position by position by
							// identity rather than by name: an array item column resolves to field
							// id plus item id, and a plain column to field id. For example, a
							// column renamed from cust to customer together with its field, which
							// keeps its id, is not reported.
							if (sourceIndex.getArrayItem(sourceIndexFieldName) != null) {
								// 源数据库是维度项

								String sourceArrayItemName = sourceIndex.getArrayItem(sourceIndexFieldName);
								String sourceFieldName = sourceIndexFieldName.substring(0,
										sourceIndexFieldName.length() - sourceArrayItemName.length() - 1);

								TableField sourceIndexField = sourceTable.getTableFieldByName(sourceFieldName);

								// A column that switches between being an array item column and a
								// plain field column counts as changed at once.
								if (targetIndex.getArrayItem(targetIndexFieldName) == null) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),
													sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
									// Each exit from this loop follows exactly one message, so an
									// index gets at most one column-change message.
									break;
								}

								TableField.ArrayItem sourceArrayItem = sourceIndexField
										.getArrayItemByName(sourceArrayItemName);
								String targetArrayItemName = targetIndex.getArrayItem(targetIndexFieldName);
								String targetFieldName = targetIndexFieldName.substring(0,
										targetIndexFieldName.length() - targetArrayItemName.length() - 1);

								TableField targetIndexField = targetTable.getTableFieldByName(targetFieldName);
								// The names differ only if the field was renamed, so field ids
								// decide whether this position refers to the same field.
								if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),
													sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
									break;
								}

								TableField.ArrayItem targetArrayItem = targetIndexField
										.getArrayItemByName(targetArrayItemName);
								// With the same field on both sides, the item ids decide whether
								// this position still refers to the same item.
								if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),
													sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
									break;
								}
							} else {
								// 源数据库是字段
								TableField sourceIndexField = sourceTable.getTableFieldByName(sourceIndexFieldName);

								if (targetIndex.getArrayItem(targetIndexFieldName) != null) {
									// 但是目标数据库是维度项
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),
													sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
									break;
								}
								TableField targetIndexField = targetTable.getTableFieldByName(targetIndexFieldName);

								// Same rule for plain columns: a renamed field keeps its id and so
								// counts as unchanged.
								if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
											String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),
													sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
									break;
								}
							}
						}
					}
				}
			}

			// 查找新增的表、字段、维度项和索引
			for (Table targetTable : targetTables) {
				Table sourceTable = searchTableForId(targetTable.getTableId(), sourceTables);
				if (sourceTable == null) {
					// 表新增
					monitor.onWorked(targetTable.getTableId(), targetTable.getTableName(),
							String.format("【%s】表新增", targetTable.getTableName()));
					// A new table's fields and indexes are covered by this single message.
					continue;
				}

				List<TableField> targetFields = targetTable.getTableFields();
				for (TableField targetField : targetFields) {
					TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
					if (sourceField == null) {
						// The table name comes from the source table, which is the same table
						// paired by id.
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
						continue;
					}

					if (targetField.getDataType() == GOTDataType.Component) {
						List<ArrayItem> targetArrayItems = targetField.getArrayItems();
						// New array items of an existing Component field are reported as new
						// field_item columns.
						for (ArrayItem targetArrayItem : targetArrayItems) {
							ArrayItem sourceArrayItem = sourceField.getArrayItemById(targetArrayItem.getItemId());
							if (sourceArrayItem == null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format(
										"【%s】表新增【%s_%s】字段", sourceTable.getTableName(), sourceField.getFieldName(),
										targetArrayItem.getItemName()));
							}
						}
					}
				}

				// 标记的时候只能标记新增的
				List<TableIndex> targetIndexs = targetTable.getTableIndexs();
				for (TableIndex targetIndex : targetIndexs) {
					TableIndex sourceIndex = sourceTable.getTableIndexById(targetIndex.getIndexId());
					if (sourceIndex == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表新增【%s】索引", sourceTable.getTableName(), targetIndex.getIndexName()));
					}
				}
			}

		} catch (Exception e) {
			// Catches the RuntimeException and ERPException thrown above; the tables not yet
			// compared are then left out of the report.
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info(String.format("数据结构比较完成，耗时:%s ms", System.currentTimeMillis() - startTimeMillis));
	}

	/**
	 * 对数据库中的物理表进行拟合（删表、重命名、新增、字段调整、索引调整）
	 * 
	 * @param tables               源数据库中，需要调整的table IdentifierID
	 * @param sourceDatadictionary
	 * @param targetDatadictionary
	 */
	@Override
	public void modifyDatabase(Collection<String> tables, Datadictionary sourceDatadictionary,
			Datadictionary targetDatadictionary, Database database, ProgressMonitor monitor) {
		log.info("执行数据库结构拟合...");

		try {
			monitor.onStart();

			// Both dictionaries are read completely before any change is made, so every step works
			// from the same snapshot of source and target.
			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			Collection<Table> targetTables = targetDatadictionary.readerTables();

			database.beginTransaction();

			// Drops come first so that the names of removed tables, columns and indexes are free
			// before later steps rename or add objects that may reuse them.
			dropTables(tables, sourceTables, targetTables, database, monitor);
			renameTables(tables, sourceTables, targetTables, database, monitor);
			// 第一步删表 -->第二步重命名-->第三步增加table即所有字段（可能字段名冲突）-->第四步修改table已有字段-->第五步索引修改(可能字段名冲突）

			addTables(tables, sourceTables, targetTables, database, monitor);
			// Column changes run after renames and additions, so changeTables can address every
			// column by its target name.
			changeTables(tables, sourceTables, targetTables, database, monitor);
			// Indexes are rebuilt last, when every column they name already exists under its final
			// name.
			changeIndexs(tables, sourceTables, targetTables, database, monitor);

			database.commitTransaction();
		} catch (Exception e) {
			// Rolls back before notifying the monitor, so the monitor's exception handling sees
			// the database without the partial changes.
			database.rollbackTransaction();
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}

		log.info("完成数据库结构拟合");
	}

	/**
	 * 第一步删表
	 */
	private void dropTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables,
			Database database, ProgressMonitor monitor) {
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null) {
				if (targetTable == null) {
					// 表被删除了
					database.dropTable(sourceTable.getDBTableName());

					monitor.onWorked(tableId, sourceTable.getTableName(),
							String.format("删除数据库【%s】表", sourceTable.getTableName()));
				} else {
					// 表未被删除，则查看删除的索引
					List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
					// Index drops come before column drops, so a removed index is already gone
					// before any column it may cover is dropped.
					for (TableIndex sourceIndex : sourceIndexs) {
						TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
						if (targetIndex == null) {
							// 索引被删除了
							database.dropIndex(sourceIndex);

							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("删除【%s】表【%s】索引", sourceTable.getTableName(), sourceIndex.getIndexName()));
						}
					}

					// 表未被删除，则查看删除的字段
					List<TableField> sourceFields = sourceTable.getTableFields();

					for (TableField sourceField : sourceFields) {
						TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
						if (targetField == null) {
							// 字段被删除了
							database.dropColumn(sourceField);

							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表删除【%s】字段", sourceTable.getTableName(), sourceField.getFieldName()));
						} else {

							// 要么新增、要么修改、要么删除，类型发生变化直接报错

							if (sourceField.getDataType() == targetField.getDataType()) {
								// 数据类型一致时，删除目标中已不存在的维度项
								if (sourceField.getDataType() == GOTDataType.Component) {
									List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
									for (ArrayItem sourceArrayItem : sourceArrayItems) {
										ArrayItem targetArrayItem = targetField
												.getArrayItemById(sourceArrayItem.getItemId());
										if (targetArrayItem == null) {
											database.dropColumn(sourceArrayItem);
											monitor.onWorked(tableId, sourceTable.getTableName(), String.format(
													"【%s】表删除【%s.%s】字段", sourceTable.getTableName(), sourceField.getFieldName(),
													sourceArrayItem.getItemName()));
										}
									}
								}
							} else {
								throw new RuntimeException(String.format("【%s】表【%s】字段数据类型不一致【%s-->%s】",
										sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 第二步重命名，避免重名：先将有冲突的名称改为一个随机的临时名称
	 */
	private void renameTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables,
			Database database, ProgressMonitor monitor) {

		// Maps each temporary table name to the final database table name it must receive once all
		// direct renames are done.
		Map<String, String> temporaryNameMap = new HashMap<>();

		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null && targetTable != null) {

				// Columns are renamed even when the table keeps its name.
				renameTableField(sourceTable, targetTable, database, monitor);

				if (!sourceTable.getTableName().equals(targetTable.getTableName())) {
					// Looks up the target name among the source tables' current names to see
					// whether another table still holds it.
					Table table = searchTableForName(targetTable.getTableName(), sourceTables);

					if (table != null && searchTableForId(table.getTableId(), targetTables) != null) {
						// 目标表名仍被保留的表占用，先改为临时表名
						String temporaryName = targetTable.getTableName() + (int) ((Math.random() + 1) * 100);
						table = searchTableForName(temporaryName, sourceTables);
						// A candidate is accepted once it is not the name of a source table that
						// survives into the target and has not already been used as a temporary
						// name in this call; otherwise a new suffix is drawn.
						while (true) {
							if (table == null || searchTableForId(table.getTableId(), targetTables) == null) {
								if (!temporaryNameMap.containsKey(temporaryName)) {
									break;
								}
							}
							temporaryName = targetTable.getTableName() + (int) ((Math.random() + 1) * 100);
							table = searchTableForName(temporaryName, sourceTables);
						}

						database.renameTable(sourceTable.getDBTableName(), temporaryName);

						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
								.format("【%s】重命名【%s-->%s】", sourceTable.getTableName(), sourceTable.getTableName(), targetTable.getTableName()));

						// The key is the temporary name given to the database, and the value is
						// the target's database table name.
						temporaryNameMap.put(temporaryName, targetTable.getDBTableName());
					} else {
						// Here the target name is free among the surviving tables. If a source
						// table with that name exists, the physical database is asked whether the
						// name is still taken, and if it is, the step throws instead of renaming.
						if (table != null) {
							// 目标表名被不在目标数据字典中的表占用
							if (database.exitTable(targetTable.getDBTableName())) {
								throw new RuntimeException(String.format("数据库存在ignoreTable与datadictionary Table重名【%s】",
										targetTable.getTableName()));
							}
						}

						database.renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());

						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
								.format("【%s】重命名【%s-->%s】", sourceTable.getTableName(), sourceTable.getTableName(), targetTable.getTableName()));
					}
				}
			}
		}

		// 还原临时表名
		Iterator<Entry<String, String>> it = temporaryNameMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();

			database.renameTable(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 对表下面的字段进行重命名，避免重命名导致名称冲突
	 * 
	 * @param sourceTable
	 * @param targetTable
	 * @param database
	 * @param monitor
	 */
	private void renameTableField(Table sourceTable, Table targetTable, Database database, ProgressMonitor monitor) {

		// 临时字段名对应的目标名称
		Map<String, String> temporaryNameMap = new HashMap<>();

		// 临时字段名对应的字段或维度项
		Map<String, Object> temporaryObjectMap = new HashMap<>();

		List<TableField> sourceFields = sourceTable.getTableFields();
		for (TableField sourceField : sourceFields) {

			TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
			if (targetField == null) {
				continue;
			}

			// A type change throws; the type-specific renames below assume both sides have the
			// same type.
			if (sourceField.getDataType() != targetField.getDataType()) {
				// 数据类型发生改变，直接报错
				throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变",
						sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
			}

			if (sourceField.getDataType() == GOTDataType.Component) {
				// 数据类型一致时，对维度项重命名
				List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
				for (ArrayItem sourceArrayItem : sourceArrayItems) {
					ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
					if (targetArrayItem == null) {
						continue;
					}

					// For example, field amt renamed to amount with item cny unchanged still needs
					// the rename amt_cny to amount_cny.
					if (!(sourceField.getFieldName().equals(targetField.getFieldName())
							&& sourceArrayItem.getItemName().equals(targetArrayItem.getItemName()))) {

						// 拆箱后的目标列名不能与仍然保留的普通字段同名
						TableField tableField = sourceTable
								.getTableFieldByName(String.format("%s_%s", targetField.getFieldName(), targetArrayItem.getItemName()));
						// Throws when a plain source field already has the future column name and
						// is still present in the target, because the two columns would then
						// collide.
						if (tableField != null) {
							if (tableField.getDataType() != GOTDataType.Component) {
								// 现在改名的，如果在targetTable中还存在，冲突报错
								if (targetTable.getTableFieldById(tableField.getFieldId()) != null) {
									throw new RuntimeException(String.format("【%s】表【%s %s】与【%s %s %s】字段名称冲突",
											sourceTable.getTableName(), tableField.getDataType(), tableField.getFieldName(),
											targetField.getDataType(), targetField.getFieldName(), targetArrayItem.getItemName()));
								}
							}
						}

						// A conflict exists when the target item name is held by another item that
						// survives into the target, either in this same field or in the field that
						// currently has the target field name.
						boolean nameConflict = false;
						TableField s_tableField = sourceTable.getTableFieldByName(targetField.getFieldName());
						// 存在与目标字段同名的源字段时，检测目标维度项名称是否被仍然保留的维度项占用
						if (s_tableField != null && s_tableField.getDataType() == GOTDataType.Component) {
							if (s_tableField.getFieldId().equals(sourceField.getFieldId())) {
								ArrayItem arrayItem = s_tableField.getArrayItemByName(targetArrayItem.getItemName());
								if (arrayItem != null) {
									if (!arrayItem.getItemId().equals(sourceArrayItem.getItemId())) {
										// 同一个field，但是targetItemName对应的itemId存在，那么这个名字就不能存在
										if (targetField.getArrayItemById(arrayItem.getItemId()) != null) {
											nameConflict = true;
										}
									}
								}
							} else {
								TableField t_tableField = targetTable.getTableFieldById(s_tableField.getFieldId());
								if (t_tableField != null) {
									ArrayItem arrayItem = t_tableField.getArrayItemByName(targetArrayItem.getItemName());
									if (arrayItem != null) {
										nameConflict = true;
									}
								}
							}
						}

						if (nameConflict) {
							// Same 100 to 199 suffix scheme as for tables. For example, cny
							// becomes cny142, giving a temporary column such as amount_cny142.
							String temporaryName = targetArrayItem.getItemName() + (int) ((Math.random() + 1) * 100);
							// A candidate is rejected and redrawn while a surviving item already
							// has that name, or while it is already used as a temporary name in
							// this table.
							while (true) {
								if (s_tableField.getFieldId().equals(sourceField.getFieldId())) {
									ArrayItem arrayItem = s_tableField.getArrayItemByName(temporaryName);
									if (arrayItem != null) {

										if (!arrayItem.getItemId().equals(sourceArrayItem.getItemId())) {
											// 同一个field，但是targetItemName对应的itemId存在，那么这个名字就不能存在
											if (targetField.getArrayItemById(arrayItem.getItemId()) != null) {
												temporaryName = targetArrayItem.getItemName()
														+ (int) ((Math.random() + 1) * 100);
												continue;
											}
										}
									}
								} else {
									TableField t_tableField = targetTable.getTableFieldById(s_tableField.getFieldId());
									if (t_tableField != null) {
										ArrayItem arrayItem = t_tableField.getArrayItemByName(temporaryName);
										if (arrayItem != null) {
											temporaryName = targetArrayItem.getItemName()
													+ (int) ((Math.random() + 1) * 100);
											continue;
										}
									}
								}

								if (!temporaryNameMap.containsKey(temporaryName)) {
									break;
								}
								temporaryName = targetArrayItem.getItemName() + (int) ((Math.random() + 1) * 100);
							}

							// The column is moved straight to the target field name plus the
							// temporary item name, so only the item part has to change in the
							// restore loop.
							database.renameColumn(sourceArrayItem, targetField.getFieldName(), temporaryName);
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.getFieldName(), sourceArrayItem.getItemName(),
											targetField.getFieldName(), targetArrayItem.getItemName()));

							// The clone holds the target field name and the temporary item name,
							// which the restore loop needs to address the column under its current
							// physical name.
							TableField.ArrayItem arrayItem = sourceArrayItem.clone();
							arrayItem.getTableField().setFieldName(targetField.getFieldName());
							arrayItem.setItemName(temporaryName);
							temporaryNameMap.put(temporaryName, targetArrayItem.getItemName());
							temporaryObjectMap.put(temporaryName, arrayItem);

						} else {
							database.renameColumn(sourceArrayItem, targetField.getFieldName(),
									targetArrayItem.getItemName());
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.getFieldName(), sourceArrayItem.getItemName(),
											targetField.getFieldName(), targetArrayItem.getItemName()));
						}
					}
				}
			} else {
				// 字段重命名
				if (!sourceField.getFieldName().equals(targetField.getFieldName())) {

					// 目标名称当前被哪个源字段占用
					TableField tableField = sourceTable.getTableFieldByName(targetField.getFieldName());
					if (tableField != null) {
						// 占用的字段在targetTable中仍然存在时，先改为临时名称
						if (targetTable.getTableFieldById(tableField.getFieldId()) != null) {

							// Same 100 to 199 suffix scheme; the loop below redraws until the name
							// is held by no surviving field and is not yet used as a temporary
							// name.
							String temporaryName = targetField.getFieldName() + (int) ((Math.random() + 1) * 100);

							tableField = sourceTable.getTableFieldByName(temporaryName);
							while (true) {
								if (tableField == null || targetTable.getTableFieldById(tableField.getFieldId()) == null) {
									if (!temporaryNameMap.containsKey(temporaryName)) {
										break;
									}
								}
								temporaryName = targetField.getFieldName() + (int) ((Math.random() + 1) * 100);

								tableField = sourceTable.getTableFieldByName(temporaryName);
							}

							database.renameColumn(sourceField, temporaryName);
							// The message already reports the final target name, even though the
							// column carries the temporary name until the restore loop runs.
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.getFieldName(), targetField.getFieldName()));

							tableField = sourceField.clone();
							tableField.setFieldName(temporaryName);
							temporaryNameMap.put(temporaryName, targetField.getFieldName());
							temporaryObjectMap.put(temporaryName, tableField);

							// Skips the direct rename below; the restore loop gives this column
							// its final name.
							continue;
						}
					}

					// The target name is either free or held by a field that is absent from the
					// target.
					database.renameColumn(sourceField, targetField.getFieldName());
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
							String.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(),
									sourceField.getFieldName(), sourceField.getFieldName(), targetField.getFieldName()));
				}
			}
		}

		// 还原临时字段名
		Iterator<Entry<String, String>> it = temporaryNameMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();

			Object object = temporaryObjectMap.get(entry.getKey());
			// The stored object decides which renameColumn overload is used: a whole field column,
			// or an array item column addressed by its field name.
			if (object instanceof TableField) {
				TableField tableField = (TableField) object;
				database.renameColumn(tableField, entry.getValue());
			} else if (object instanceof ArrayItem) {
				ArrayItem arrayItem = (ArrayItem) object;
				database.renameColumn(arrayItem, arrayItem.getTableField().getFieldName(), entry.getValue());
			}
		}
	}

	/**
	 * 第三步：增加table即所有字段（可能字段名冲突）
	 */
	private void addTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables,
			Database database, ProgressMonitor monitor) {
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (targetTable != null) {
				if (sourceTable == null) {
					database.createTable(targetTable);

					monitor.onWorked(tableId, targetTable.getTableName(),
							String.format("【%s】表新增", targetTable.getTableName()));
				} else {

					List<TableField> targetFields = targetTable.getTableFields();
					for (int i = 0; i < targetFields.size(); i++) {
						TableField targetField = targetFields.get(i);
						TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());

						// 第一列，前一列字段是null
						TableField beforeColumn = i > 0 ? targetFields.get(i - 1) : null;
						if (sourceField == null) {
							database.createColumn(targetField, beforeColumn);

							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
						} else {
							// A field present on both sides with a different type throws and
							// aborts the transaction.
							if (targetField.getDataType() != sourceField.getDataType()) {

								throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型发生改变",
										sourceTable.getTableName(), sourceField.getDataType(), targetField.getDataType()));
							}
							// 要么新增、要么修改、要么删除，类型发生变化直接报错
							if (sourceField.getDataType() == GOTDataType.Component) {

								List<ArrayItem> targetArrayItems = targetField.getArrayItems();
								for (int j = 0; j < targetArrayItems.size(); j++) {
									ArrayItem targetArrayItem = targetArrayItems.get(j);
									// The anchor for a new array item is the item returned by
									// getFirstArrayItem when there is one; otherwise the item is
									// placed after the preceding field.
									ArrayItem targetFirstArrayItem = targetField.getFirstArrayItem(targetArrayItem);
									ArrayItem sourceArrayItem = sourceField.getArrayItemById(targetArrayItem.getItemId());
									if (sourceArrayItem == null) {
										if (targetFirstArrayItem != null) {
											database.createColumn(targetArrayItem, targetFirstArrayItem);
										} else {
											database.createColumn(targetArrayItem, beforeColumn);
										}

										monitor.onWorked(tableId, sourceTable.getTableName(),
												String.format("【%s】表新增【%s_%s】字段", sourceTable.getTableName(),
														targetField.getFieldName(), targetArrayItem.getItemName()));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 第四步：修改table已有字段
	 */
	private void changeTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables,
			Database database, ProgressMonitor monitor) {
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null && targetTable != null) {

				List<TableField> sourceFields = sourceTable.getTableFields();
				for (TableField sourceField : sourceFields) {
					TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {

						// Fields dropped in step one or added in step three need no alteration
						// here.
						continue;
					}

					if (sourceField.getDataType() != targetField.getDataType()) {

						throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变",
								sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
					}

					if (sourceField.getDataType() == GOTDataType.Component) {

						// 调整维度项长度
						List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
						for (ArrayItem sourceArrayItem : sourceArrayItems) {
							ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
							if (targetArrayItem == null) {
								continue;
							}

							if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
								throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s_%s】字段数据类型【%s-->%s】发生改变",
										sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceField
												.getDataType(), targetField.getDataType()));
							} else {
								// Only String array items can be altered; any other item type
								// throws and rolls back the whole run.
								if (sourceArrayItem.getDataType() == GOTDataType.String) {
									// 字段长度是否改变
									if (sourceArrayItem.getMax_length() != targetArrayItem.getMax_length()) {

										database.changeColumn(targetArrayItem);

										monitor.onWorked(tableId, sourceTable.getTableName(),
												String.format("【%s】表【%s_%s】字段长度调整【%s-->%s】", sourceTable.getTableName(),
														sourceField.getFieldName(), sourceArrayItem.getItemName(),
														sourceArrayItem.getMax_length(), targetArrayItem.getMax_length()));
									}
								} else {
									throw new RuntimeException(String.format("不支持的维度项数据类型【%s %s %s %s】",
											sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(),
											sourceField.getDataType()));
								}
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.String) {
						// 字段长度是否改变
						if (sourceField.getMax_length() != targetField.getMax_length()) {

							database.changeColumn(targetField);

							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s】字段长度调整【%s-->%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.getMax_length(), targetField.getMax_length()));
						}
					} else if (sourceField.getDataType() == GOTDataType.Decimal) {
						// 小数位数是否改变
						if (sourceField.getScale() != targetField.getScale()) {

							database.changeColumn(targetField);
							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s】字段小数位数调整【%s-->%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.getScale(), targetField.getScale()));
						}
					} else if (sourceField.getDataType() == GOTDataType.Date
							|| sourceField.getDataType() == GOTDataType.Time
							|| sourceField.getDataType() == GOTDataType.DateTime) {
						if (sourceField.isAllowNull() != targetField.isAllowNull()) {

							database.changeColumn(targetField);
							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s】字段NotNull调整【%s-->%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), !sourceField.isAllowNull(), !targetField.isAllowNull()));
						}
					} else {
						// 其他字段类型：自增长是否改变
						if (sourceField.isAutoIncrement() != targetField.isAutoIncrement()) {
							database.changeColumn(targetField);
							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s】字段自增长发生改变【%s-->%s】", sourceTable.getTableName(),
											sourceField.getFieldName(), sourceField.isAutoIncrement(), targetField.isAutoIncrement()));
						}
					}
				}
			}
		}
	}

	/**
	 * 第五步：索引修改
	 */
	private void changeIndexs(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables,
			Database database, ProgressMonitor monitor) {
		for (String tableId : tables) {
			log.debug("changeIndexs " + tableId);

			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null && targetTable != null) {
				List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (TableIndex sourceIndex : sourceIndexs) {
					TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex != null) {
						// The checks form an else-if chain, so the column-by-column comparison
						// runs only when name, uniqueness and column count are all unchanged.
						boolean indexChange = false;

						// 索引重命名
						if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) {
							indexChange = true;
						}

						else if (sourceIndex.isUnique() != targetIndex.isUnique()) {
							indexChange = true;
						}

						else if (sourceIndex.getIndexFields().size() != targetIndex.getIndexFields().size()) {
							indexChange = true;
						}

						// 逐列比较索引列对应的字段与维度项是否一致
						else {
							boolean fieldChange = false;
							List<String> sourceIndexColumns = sourceIndex.getIndexFields();
							List<String> targetIndexColumns = targetIndex.getIndexFields();
							for (int i = 0; i < sourceIndexColumns.size(); i++) {
								String sourceIndexColumnName = sourceIndexColumns.get(i);
								String targetIndexColumnName = targetIndexColumns.get(i);

								// An array item column is recognised by an underscore in its name
								// together with a non-null getArrayItem. Field and item are then
								// split at the last underscore and compared by id, so a rename
								// applied to both sides does not trigger a rebuild.
								if (sourceIndexColumnName.contains("_")
										&& sourceIndex.getArrayItem(sourceIndexColumnName) != null) {

									// 源索引是维度项，但是目标索引不是维度项，则字段改变
									if (targetIndexColumnName.contains("_")
											&& targetIndex.getArrayItem(targetIndexColumnName) != null) {
										// 获取字段名称
										TableField sourceField = sourceTable.getTableFieldByName(
												sourceIndexColumnName.substring(0, sourceIndexColumnName.lastIndexOf("_")));
										TableField targetField = targetTable.getTableFieldByName(
												targetIndexColumnName.substring(0, targetIndexColumnName.lastIndexOf("_")));
										if (sourceField.getFieldId().equals(targetField.getFieldId())) {
											// 字段一致时，维度项可能调整了
											TableField.ArrayItem sourceArrayItem = sourceField.getArrayItemByName(
													sourceIndexColumnName.substring(sourceIndexColumnName.lastIndexOf("_") + 1));
											TableField.ArrayItem targetArrayItem = targetField.getArrayItemByName(
													targetIndexColumnName.substring(targetIndexColumnName.lastIndexOf("_") + 1));
											if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
												fieldChange = true;
												break;
											}
										} else {
											fieldChange = true;
											break;
										}
									} else {
										fieldChange = true;
										break;
									}

								} else {
									// 原索引使用字段
									TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName);

									// 但是目标数据库是维度项
									if (targetIndex.getArrayItem(targetIndexColumnName) != null) {
										fieldChange = true;
										break;
									}

									// Plain columns are compared by field id, so a column renamed
									// together with its field keeps the index unchanged.
									TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName);
									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										fieldChange = true;
										break;
									}
								}
							}

							if (fieldChange) {
								indexChange = true;
							}
						}

						if (indexChange) {
							// 索引调整
							TableIndex index = sourceIndex.clone();
							index.setTableName(targetTable.getTableName());

							database.dropIndex(index);

							// The index is recreated from the target definition, with the target's
							// name, uniqueness and columns.
							database.createIndex(targetIndex);
							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s】索引调整", targetTable.getTableName(), targetIndex.getIndexName()));
						}
					}
				}

				// Target indexes whose id is missing from the source are new and are created
				// directly.
				List<TableIndex> targetIndexs = targetTable.getTableIndexs();
				for (TableIndex targetIndex : targetIndexs) {
					if (sourceTable.getTableIndexById(targetIndex.getIndexId()) == null) {

						database.createIndex(targetIndex);
						monitor.onWorked(tableId, sourceTable.getTableName(),
								String.format("【%s】表新增【%s】索引", targetTable.getTableName(), targetIndex.getIndexName()));
					}
				}

			}
		}
	}

	/**
	 * Linear scan returning the first table whose id equals the given id, or null when none does;
	 * every table in the collection must have a non-null id, since equals is called on it.
	 */
	private Table searchTableForId(String tableId, Collection<Table> tables) {
		Table foundTable = null;
		for (Table table : tables) {
			if (table.getTableId().equals(tableId)) {
				foundTable = table;
				break;
			}
		}
		return foundTable;
	}

	/**
	 * Linear scan on the logical table name with exact, case-sensitive equality; returns the first
	 * match or null.
	 */
	private Table searchTableForName(String tableName, Collection<Table> tables) {
		Table foundTable = null;
		for (Table table : tables) {
			if (table.getTableName().equals(tableName)) {
				foundTable = table;
				break;
			}
		}
		return foundTable;
	}
}
