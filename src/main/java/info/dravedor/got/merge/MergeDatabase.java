package info.dravedor.got.merge;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;

/**
 * 执行合并算法
 */
public interface MergeDatabase {
	/**
	 * 从数据库中读取数据并验证合法性, 不合法的话抛出异常
	 * @param datadictionary 要合并的数据字典实体集信息
	 * @param database 需要从其中读取数据的数据库
	 * @param monitor 反馈信息, 用于数据字典检查和数据验证数据库数据
	 */
	void validateGotDatabase(
			Datadictionary datadictionary, Database database,
			ProgressMonitor monitor);
	
	/**
	 * 用参考数据库对被合并数据库进行验证, 不合法的话抛出异常
	 * @param datadictionary 参考数据库中的数据字典实例信息
	 * @param otherDatadictionary 被合并的数据库的数据字典中该实体集的信息
	 * @param database 被合并的数据库
	 * @param monitor 返回信息
	 */
	void validateDatabaseData(
			Datadictionary datadictionary, 
			Datadictionary otherDatadictionary,
			Database database,
			ProgressMonitor monitor);
	
	/**
	 * 判断数据库是否是一致的，不一致的话抛出异常
	 * @param datadictionary 参考数据库的数据字典实例信息
	 * @param otherDatadictionary 被合并的数据库中的数据字典实例信息
	 * @param monitor 返回信息
	 */
	void compareGotDatabase(
			Datadictionary datadictionary, Datadictionary otherDatadictionary,
			ProgressMonitor monitor);
	
	/**
	 * 将参考数据库和被合并数据库中的数据合并入新数据库
	 * @param tables 源数据库中，需要调整的table IdentifierID
	 * @param datadictionary 参考数据库的数据字典实体集信息
	 * @param otherDatadictionary 被合并数据库的数据字典实体集信息
	 * @param database 新数据库
	 * @param monitor 反馈信息
	 */
	void modifyDatabase(
			Collection<String> tables,
			Datadictionary datadictionary, Datadictionary otherDatadictionary,
			Database database, ProgressMonitor monitor);
}
