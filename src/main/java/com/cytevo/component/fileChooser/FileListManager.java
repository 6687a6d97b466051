/*
 * Keeps the file-chooser data in static state: the groups from loadGroups, the checked files from
 * sortFiles, and the groups that buildSortedGroups rebuilds from those files. Selection changes
 * set the SentenceItem flag, the group state or both. File selections are also written through the
 * lazily created PlayerDbHelper, and the registered ChangeListener is told afterwards.
 * Position-based accessors read the loaded groups, not the sorted ones. buildSortedGroups reads
 * sortedFiles, so sortFiles or setSortedFiles must run before it.
 */
package com.cytevo.component.fileChooser;

import com.cytevo.soundtest.ThisApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListManager {
	private static int dbVersion = 2;
	/**
	 * loadGroups replaces this list; the lookups, selection scans and position accessors all work
	 * on it.
	 */
	private static List<FileGroup> groups = new ArrayList<>();
	private static List<FileGroup> sortedGroups = new ArrayList<>();
	private static List<SentenceItem> sortedFiles = new ArrayList<>();
	/**
	 * The file select and deselect methods call this directly, so setChangeListener must run
	 * before any of them.
	 */
	private static ChangeListener listener;
	private static PlayerDbHelper database;

	public interface ChangeListener {
		void onChanged();
	}

	/**
	 * This method and the next three each forward one call to the database and leave the in-memory
	 * flags as they are.
	 */
	public static void resetDatabase() {
		getDatabase().syncCheckedFlags();
	}

	public static void commitDatabase() {
		getDatabase().flipCheckedFlags();
	}

	public static void purgeDatabase() {
		getDatabase().clearCheckedFlags();
	}

	public static void refreshDatabase() {
		getDatabase().deleteCheckedSentences();
	}

	/**
	 * 获取数据库信息
	 *
	 * @return
	 */
	public static boolean hasDatabaseRecords() {
		return getDatabase().hasPendingSubmission();
	}

	/**
	 * 获取版本值
	 *
	 * @return
	 */
	public static int getVersion() {
		return dbVersion;
	}

	/**
	 * 更新数据库表
	 */
	public static int updateFileValue(SentenceItem fileItem, String value) {
		return getDatabase().renameSentence(fileItem, value);
	}

	/**
	 * 分组内文件是否全部选中
	 *
	 * @param group
	 * @return
	 */
	public static boolean isGroupSelected(FileGroup group) {
		// Every file needs a non-null, nonzero flag, so an empty file list counts as selected and
		// a null file list throws.
		if (group == null) {
			return false;
		}
		List<SentenceItem> fileItems = group.getFiles();
		for (SentenceItem fileItem : fileItems) {
			if (fileItem.getSelected() == null || fileItem.getSelected() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 修改是否选中状态
	 *
	 * @param group
	 */
	public static void deselectGroup(FileGroup group) {
		if (group == null) {
			return;
		}
		group.setState(0);
	}

	/**
	 * 修改是否选中状态
	 *
	 * @param group
	 */
	public static void selectGroup(FileGroup group) {
		// group must be non-null here.
		group.setState(1);
	}

	/**
	 * 按ID查找文件
	 *
	 * @param fileId
	 * @return
	 */
	public static SentenceItem findFileById(int fileId) {
		for (FileGroup group : groups) {
			List<SentenceItem> files = group.getFiles();
			if (files != null && files.size() != 0) {
				for (SentenceItem file : files) {
					// The null check comes before unboxing. The first match, in load order, wins;
					// if nothing matches the result is null.
					if (file.getFileId() != null && file.getFileId() == fileId) {
						return file;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 按标识查找分组
	 *
	 * @param fileId
	 * @return
	 */
	public static FileGroup findGroupById(int fileId) {
		for (FileGroup group : groups) {
			// Groups are matched by songId.
			if (group.getSongId() == fileId) {
				return group;
			}
		}
		return null;
	}

	/**
	 * 修改文件选中
	 *
	 * @param fileItem
	 */
	public static void selectFile(SentenceItem fileItem) {
		// The database is written before the in-memory flag, and the listener is called last so it
		// sees both.
		getDatabase().updateChecked(fileItem, 1);
		fileItem.setSelected(1);
		listener.onChanged();
	}

	/**
	 * 修改文件是否选中
	 *
	 * @param fileItem
	 */
	public static void deselectFile(SentenceItem fileItem) {
		if (fileItem == null) {
			return;
		}
		getDatabase().updateChecked(fileItem, 0);
		fileItem.setSelected(0);
		listener.onChanged();
	}

	/**
	 * 查询分组下的歌曲总数
	 *
	 * @param position
	 * @return
	 */
	public static int getGroupFileCount(int position) {
		// position indexes the loaded groups, not the sorted ones; an out-of-range position
		// throws.
		return groups.get(position).getFiles().size();
	}

	/**
	 * 全选歌曲
	 *
	 * @param group
	 */
	public static void selectAllInGroup(FileGroup group) {
		group.setState(1);
		List<SentenceItem> files = group.getFiles();
		for (SentenceItem file : files) {
			file.setSelected(1);
		}
		// The whole list goes to the database in one call after the in-memory flags are set.
		getDatabase().updateCheckedForList(files, 1);
		listener.onChanged();
	}

	/**
	 * 取消全选
	 *
	 * @param group
	 */
	public static void deselectAllInGroup(FileGroup group) {
		if (group == null) {
			return;
		}
		group.setState(0);
		List<SentenceItem> fileList = group.getFiles();
		for (SentenceItem file : fileList) {
			file.setSelected(0);
		}
		getDatabase().updateCheckedForList(fileList, 0);
		listener.onChanged();
	}

	/**
	 * 获取排序后的文件列表
	 *
	 * @return
	 */
	public static List<SentenceItem> getSortedFiles() {
		return sortedFiles;
	}

	public static void loadGroups(String str) {
		if (groups.size() > 0) {
			// The old list is emptied in place before the reference is replaced, so a list taken
			// earlier from getGroups ends up empty.
			groups.clear();//清空数据
		}

		// A null or blank string loads every song; any other text goes untrimmed to searchSongs.
		if (str == null || str.trim().length() == 0) {
			groups = getDatabase().loadAllSongs();//查询全部歌曲数据
		} else {
			groups = getDatabase().searchSongs(str);
		}
	}

	/**
	 * 歌曲分组
	 *
	 * @return
	 */
	public static List<FileGroup> getGroups() {
		return groups;
	}

	/**
	 * 依据FileGroup查询分组数据
	 *
	 * @param group
	 * @return
	 */
	private static FileGroup findSortedGroup(FileGroup group) {
		for (FileGroup g : sortedGroups) {
			// Same songId key as findGroupById. The argument must be non-null.
			if (g.getSongId() == group.getSongId()) {
				return g;
			}
		}
		return null;
	}

	/**
	 * 查询分组数量
	 *
	 * @return
	 */
	public static int getGroupCount() {
		return groups.size();
	}

	/**
	 * 获取指定位置的分组
	 *
	 * @param position
	 * @return
	 */
	public static Object getGroupAt(int position) {
		return groups.get(position);
	}

	/**
	 * 获取组下的歌曲
	 *
	 * @param groupPosition
	 * @param childPosition
	 * @return
	 */
	public static Object getFileInGroup(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getFiles().get(childPosition);
	}

	/**
	 * 分组内文件全部选中时标记分组为选中
	 */
	public static void updateGroupSelection() {
		// Only raises a group to state 1 when every file has flag 1. Groups with null or empty
		// lists, or with any unselected file, keep their current state. Example: flags 1, 1, 0
		// give a count of 2 of 3, so the state is unchanged.
		for (FileGroup group : groups) {
			List<SentenceItem> files = group.getFiles();
			if (files != null && files.size() != 0) {
				int count = 0;
				for (SentenceItem file : files) {
					if (file.getSelected() != null && file.getSelected() == 1) {
						count++;
					}
				}
				if (count == files.size()) {
					group.setState(1);
				}
			}
		}
	}

	/**
	 * 设置数据监听
	 *
	 * @param listener
	 */
	public static void setChangeListener(ChangeListener listener) {
		FileListManager.listener = listener;
	}

	/**
	 * 获取数据库实例
	 *
	 * @return
	 */
	public static PlayerDbHelper getDatabase() {
		if (database == null) {
			// Created on first use with the application context and reused by every later call.
			database = new PlayerDbHelper(ThisApplication.getAppContext(), "YMXSoundRepeator.db", null, 5);
		}
		return database;
	}

	public static int getDatabaseSize() {
		// Returns the int result of markCheckedAsNotPassed, not a size held in this class.
		return getDatabase().markCheckedAsNotPassed();
	}

	public static int getDatabaseCount() {
		return getDatabase().markCheckedAsPassed();
	}

	/**
	 * 设置排序文件集合
	 *
	 * @param sortedFiles
	 */
	public static void setSortedFiles(List<SentenceItem> sortedFiles) {
		FileListManager.sortedFiles = sortedFiles;
	}

	public static List<SentenceItem> loadAllFiles() {
		return getDatabase().getSubmittedSentences();
	}

	/**
	 * 从数据库获取歌曲集合
	 *
	 * @param fromDb 是否从数据库获取
	 * @return
	 */
	public static List<SentenceItem> getFileList(boolean fromDb) {
		List<SentenceItem> files = new ArrayList<>();
		// The in-memory branch builds a new list of the files with flag 1, in group order and then
		// file order. The database branch returns whatever getCheckedSentences gives.
		if (!fromDb) {
			for (FileGroup group : groups) {
				List<SentenceItem> fileList = group.getFiles();
				if (fileList != null && fileList.size() != 0) {
					for (SentenceItem file : fileList) {
						if (file.getSelected() != null && file.getSelected() == 1) {
							files.add(file);
						}
					}
				}
			}
		} else {
			files = getDatabase().getCheckedSentences();
		}
		return files;
	}

	/**
	 * 对文件列表进行排序
	 */
	public static void sortFiles() {
		// Cleared and refilled in place, so a list passed to setSortedFiles changes too. The
		// source is the database, not the in-memory flags.
		sortedFiles.clear();
		sortedFiles.addAll(getFileList(true));
		if (sortedFiles.size() > 0) {
			Comparator<SentenceItem> comparator = new Comparator<SentenceItem>() {
				public int compareFiles(SentenceItem obj1, SentenceItem obj2) {
					// Null items sort first, then items with null ids, then the rest by fileId
					// ascending. Example: ids 5, null, 2 become null, 2, 5.
					if (obj1 == null && obj2 == null) {
						return 0;
					}
					if (obj1 != null && obj2 == null) {
						return 1;
					}
					if (obj1 == null && obj2 != null) {
						return -1;
					}
					if (obj1.getFileId() == null && obj2.getFileId() == null) {
						return 0;
					}
					if (obj1.getFileId() != null && obj2.getFileId() == null) {
						return 1;
					}
					if (obj1.getFileId() == null && obj2.getFileId() != null) {
						return -1;
					}
					return obj1.getFileId().compareTo(obj2.getFileId());
				}

				@Override
				public int compare(SentenceItem o1, SentenceItem o2) {
					return compareFiles(o1, o2);
				}
			};
			Collections.sort(sortedFiles, comparator);
		}
	}

	/**
	 * 创建排序组
	 *
	 * @return
	 */
	public static List<FileGroup> buildSortedGroups() {
		sortedGroups.clear();
		// Groups the sorted files by the songId of each item's group, so getGroup must not return
		// null. Example: A(id 1, G1), B(2, G2), C(3, G1) give G1 [A, C] and G2 [B], so files
		// inside a group keep fileId order.
		for (SentenceItem fileItem : sortedFiles) {
			// grp starts as the item and switches to its group when that group is new. The single
			// add below then puts either the group into sortedGroups or the item into an existing
			// group's list, which the raw List type allows.
			Object grp = fileItem;
			FileGroup g = findSortedGroup(fileItem.getGroup());//查询分组
			List files;
			if (g == null) {//判断是否有该分组
				List<SentenceItem> groupFiles = new ArrayList<>();
				groupFiles.add(fileItem);
				FileGroup fileGroup = fileItem.getGroup();
				grp = fileGroup;
				// The item's group object gets a fresh one-item list in place of the list it held
				// before.
				fileGroup.setFiles(groupFiles);
				files = sortedGroups;//无该分组时添加到集合
			} else {
				files = g.getFiles();
			}
			files.add(grp);//添加分组或文件
		}

		if (sortedGroups.size() > 0) {
			// Groups are ordered by title ascending. Null groups and null titles sort first.
			Comparator<FileGroup> comparator = new Comparator<FileGroup>() {
				public int compareGroups(FileGroup g1, FileGroup g2) {
					if (g1 == null && g2 == null) {
						return 0;
					}
					if (g1 != null && g2 == null) {
						return 1;
					}
					if (g1 == null && g2 != null) {
						return -1;
					}
					if (g1.getTitle() == null && g2.getTitle() == null) {
						return 0;
					}
					if (g1.getTitle() != null && g2.getTitle() == null) {
						return 1;
					}
					if (g1.getTitle() == null && g2.getTitle() != null) {
						return -1;
					}
					return g1.getTitle().compareTo(g2.getTitle());
				}

				@Override
				public int compare(FileGroup o1, FileGroup o2) {
					return compareGroups(o1, o2);
				}
			};
			// Collections.sort is stable, so groups with equal or null titles keep the order in
			// which their first file appeared.
			Collections.sort(sortedGroups, comparator);
		}
		return sortedGroups;
	}
}
