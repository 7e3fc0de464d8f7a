package com.garvevik.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvevik.dialog.CustomDialog;
import com.garvevik.habitx.R;
import com.garvevik.lib.shapeview.CircularLoadingView;
import com.garvevik.utils.AsyncTaskExecutorService;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Lists backup files newest first, keeps only ten, and restores the chosen one over the database
 * file.
 */
public class RestoreDbDialog extends Dialog
{

	private ListView restore_list;
	private RestoreDbAdapter restoreDbAdapter;
	private ArrayList<Restore> restoreArray = new ArrayList<Restore>();
	private LinearLayout restore_empty;
	private View headerView;

	// RestoreDbDialog member
	private boolean isRestore;
	private CustomDialog customDialog;
	private Context c;


	public RestoreDbDialog(Context context)
	{
		super(context, R.style.TranslucentDialog);
		this.c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
		// Must come before initToolbar and RestoreTask, whose findViewById calls need the inflated
		// layout.
		setContentView(R.layout.restore_database);
		getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
		initToolbar();
		new RestoreTask().execute();
	}

	private void initToolbar()
	{
		// Toolbar 닫기
		findViewById(R.id.toolbar_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// Toolbar title
		((TextView)findViewById(R.id.toolbar_title)).setText(c.getString(R.string.backup_42));
	}

	// 선택한 백업파일 복원하기 커스텀다이얼로그
	private void showCustomDialog()
	{
		// pos is a ListView position and the header holds position 0, so pos - 1 indexes
		// restoreArray.
		customDialog = new CustomDialog(
				c,
				c.getString(R.string.backup_40),
				String.format(c.getString(R.string.backup_41), restoreArray.get(pos - 1).getRestoreDate()),
				c.getString(R.string.dialog_01),
				c.getString(R.string.dialog_11),
				dismissClickListener,
				resroreClickListener);
		customDialog.show();
	}

	private int pos;
	private View.OnClickListener dismissClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			customDialog.dismiss();
		}
	};

	private View.OnClickListener resroreClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// On success both dialogs close so the caller can read isRestore(). On failure only
			// the confirmation closes, and the list stays open for another pick.
			isRestore = restoreDatabase(pos);

			if (isRestore)
			{
				// 1. 데이터베이스 삭제
				File dir = new File(PathUtils.DIRECTORY_DATABASE);
				removeDirectory(dir);
				// 2. 복원 일자 저장
				saveTime();

				customDialog.dismiss();
				dismiss();
			}
			else
			{
				Utils.showToast(c, c.getString(R.string.backup_38));
				customDialog.dismiss();
			}
		}
	};

	/**
	 * 복원 목록 List
	 *
	 */
	private class Restore
	{
		private String restore_name;
		private String restore_date;
		private String restore_size;
		private File restore_file;

		private Restore()
		{
		}

		private Restore(String restore_name, String restore_date, String restore_size)
		{
			this.restore_name = restore_name;
			this.restore_date = restore_date;
			this.restore_size = restore_size;
		}

		private String getRestoreName()
		{
			return restore_name;
		}

		private void setRestoreName(String restore_name)
		{
			this.restore_name = restore_name;
		}

		private String getRestoreDate()
		{
			return restore_date;
		}

		private void setRestoreDate(String restore_date)
		{
			this.restore_date = restore_date;
		}

		private String getRestoreSize()
		{
			return restore_size;
		}

		private void setRestoreSize(String restore_size)
		{
			this.restore_size = restore_size;
		}
	}

	/**
		 * 복원 목록에 나열되는 데이터 형식
		 *
		 */
		private class RestoreDbAdapter extends ArrayAdapter<Restore>
		{
			private ArrayList<Restore> array;
			private int layoutResourceId;
			private LayoutInflater inflater;

			private RestoreDbAdapter(Context context, int layoutResourceId, ArrayList<Restore> array)
			{
				super(context, layoutResourceId, array);

				this.layoutResourceId = layoutResourceId;
				this.array = array;

				inflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Restore r = array.get(position);

				RestoreHolder restoreHolder;
				if (convertView == null)
				{
					convertView = inflater.inflate(layoutResourceId, parent, false);
					restoreHolder = new RestoreHolder();

					restoreHolder.name = convertView.findViewById(R.id.restore_name);
					restoreHolder.date = convertView.findViewById(R.id.restore_date);
					restoreHolder.size = convertView.findViewById(R.id.restore_size);

					convertView.setTag(restoreHolder);
				}
				else
				{
					restoreHolder = (RestoreHolder)convertView.getTag();
				}

				// Adapter에 Data 적용
				restoreHolder.name.setText(r.getRestoreName());
				restoreHolder.date.setText(r.getRestoreDate());
				restoreHolder.size.setText(r.getRestoreSize());

				return convertView;
			}

			private class RestoreHolder
			{
				TextView name;
				TextView date;
				TextView size;
			}
		}

		/**
		 * 백업 파일 목록
		 *
		 */
		private class RestoreTask extends AsyncTaskExecutorService<Void, Void, ArrayList<Restore>>
		{
			private CircularLoadingView loading;
			private File mBackupFolder;

			private RestoreTask()
			{
				loading = findViewById(R.id.restore_loading);
				restore_list = findViewById(R.id.restore_list);
				restore_empty = findViewById(R.id.restore_empty);
				mBackupFolder = new File(PathUtils.DIRECTORY_BACKUP);
			}

			@Override
			protected void onPreExecute()
			{
				// 리스트 settings
				restore_list.setVisibility(View.GONE);
				// Loading settings
				loading.setVisibility(View.VISIBLE);
				loading.startAnim();
			}

			@Override
			protected ArrayList<Restore> doInBackground(Void voids)
			{
				// Fills the restoreArray field itself, and the returned list is that same object.
				getFileList(mBackupFolder);
				return restoreArray;
			}

			@Override
			protected void onPostExecute(ArrayList<Restore> restoreArray)
			{
				restore_list.setVisibility(View.VISIBLE);
				// Loading settings
				loading.setVisibility(View.GONE);
				loading.stopAnim();
				// 리스트뷰 headerview
				if (headerView == null)
				{
					// The header is added only once, so a later post-execute does not stack a
					// second one.
					View view = getLayoutInflater().inflate(R.layout.restore_list_header, null, false);
					TextView textView = view.findViewById(R.id.info_list_text);
					// Non-breaking spaces stop the text from wrapping between words.
					textView.setText(c.getString(R.string.backup_39).replace(" ", "\u00A0"));
					// Added as not selectable, so taps on it never reach the item listener and
					// every clicked position is at least 1.
					restore_list.addHeaderView(view, null, false);
					headerView = view;
				}
				// Adpater 적용
				restoreDbAdapter = new RestoreDbAdapter(c, R.layout.restore_database_item, restoreArray);
				// ListView 적용
				restore_list.setAdapter(restoreDbAdapter);
				// The header is not counted as an item, so this view shows when there are no
				// backups.
				restore_list.setEmptyView(restore_empty);
				// ListView click이벤트
				restore_list.setOnItemClickListener((parent, view, position, id) ->
				{
					pos = position;
					showCustomDialog();
				});
			}
		}

		/**
		 * 리스트에 나열되기 위해 해당 디렉토리에 있는 파일들을 불러온다
		 * 백업 파일명이 가장 최신인 것을 먼저 나열한다
		 *
		 * @param backupFolder
		 *            백업 디렉토리
		 * @return 백업 파일 리스트 (백업 파일이 없으면 빈 리스트)
		 *
		 */
		private ArrayList<Restore> getFileList(File backupFolder)
		{
			populateFileList(backupFolder);
			// 백업 목록이 있으면 백업 목록 정렬한다.
			if (!restoreArray.isEmpty())
			{
				// Sorting must come first. deleteOldestFile drops everything past index 9, and
				// those are the oldest only once the list runs newest first.
				sortArray();
				deleteOldestFile();
			}
			return restoreArray;
		}

		/**
		 * 백업 디렉토리에 있는 파일들을 하위 디렉토리까지 찾아 목록을 만든다
		 * 실제 파일이 백업 파일인지는 fileList2Array가 확인하도록 한다
		 *
		 * 1. 디렉토리에 파일이나 디렉토리가 존재 하지 않으면 종료한다 2. 파일이 존재하면 디렉토리는 다시 탐색하고,
		 * 파일은 fileList2Array에 넘겨 목록을 구성함
		 *
		 * @param dir
		 *            백업 파일이 저장된 디렉토리 정보
		 */
		private void populateFileList(File dir)
		{
			// listFiles gives null if dir is not a readable directory, and either way the walk
			// stops here.
			File[] files = dir.listFiles();
			// 1.
			if (files == null || files.length <= 0)
			{
				return;
			}
			// 2.
			for (File file : files)
			{
				if (file.isDirectory())
				{
					// Subfolders are searched too, so backups in nested folders are listed.
					populateFileList(file);
				}
				else
				{
					fileList2Array(file);
				}
			}
		}

		/**
		 * 복원 뷰를 구성하기 위해 백업 파일들에 대한 정보를 리스트로 구성한다
		 *
		 * 1. 전달 받은 file이 null이면 종료한다 2. 전달 받은 file의 파일명이 백업 파일이면 아래 순서대로 실행 - 백업 파일명에서 백업 날짜를 구하여
		 * 표시용 형식으로 변환함 - 백업 파일 사이즈를 구하여 MB 또는 kB 단위로 나누어 문자열을 만듬
		 * - 백업 파일에 대한 정보를 Restore에 모아 restoreArray에 추가함
		 *
		 * 여기서 파일명이 백업 파일인지 여부만 검사한다.
		 *
		 * @param file
		 *            백업 목록에 등록하기 위한 백업 파일 정보
		 */
		private void fileList2Array(File file)
		{
			if (file == null)
			{
				return;
			}
			String fileName = file.getName();
			// Only names with this prefix are listed. The text after the first dot is taken as the
			// yyyyMMddHHmmss timestamp.
			if (fileName.startsWith("habitx.20"))
			{
				Restore r = new Restore();
				String[] names = fileName.split("\\.");
				long fileSize = file.length();
				// 소수점 한 자리를 남기기 위해 10을 곱하고 1024*1024로 나눈 뒤,
				// 다시 10으로 나눠서 소수점을 만들어준다.
				String size = "";
				if (fileSize >= 1048576L)
				{
					// Integer division runs before Math.round, so the tenth is truncated. For
					// example, 5,767,168 bytes gives 57,671,680 / 1,048,576 = 55, shown as 5.5MB.
					size = String.valueOf(Math.round((fileSize * 10) / 1048576L) / 10.0) + "MB";
				}
				else
				{
					// Truncates to whole kB, so 1,500 bytes shows as 1kB.
					size = String.valueOf(Math.round((fileSize / 1024L))) + "kB";
				}

				r.setRestoreName(fileName);
				r.restore_file = file;
				// For Korean and Japanese this is null when the timestamp part fails to parse.
				r.setRestoreDate(dateFormat(names[1]));
				r.setRestoreSize(size);
				restoreArray.add(r);
			}
		}

	/**
	 * 백업날짜를 원하는 포맷으로 재설정한다.
	 *
	 * @param date yyyyMMddHHmmss
	 * @return 현재 설정된 언어가 한글이면 -> 2019년 12월 16일 오전 09시 40분
	 */
	private String dateFormat(String date) {
        if (!TextUtils.isEmpty(date)) {
            // Parsing uses Locale.US so the digits read the same whatever the device language.
            SimpleDateFormat inputSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            SimpleDateFormat outputSdf;
            Resources resources = c.getResources();
            Configuration conf = resources.getConfiguration();
            String language = conf.locale.getLanguage();

            switch (language) {
                case "ko":
                    outputSdf = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
                    break;
                case "ja":
                    outputSdf = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
                    break;
                default:
                    // Languages other than Korean and Japanese hand the raw string to
                    // DateUtils.format3.
                    return DateUtils.format3(date);
            }
            try {
                return outputSdf.format(inputSdf.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // date가 비었거나 형식이 맞지 않음
        return null;
    }

		/**
		 * 백업 목록을 파일명 순으로 정렬하고 최신 것을 먼저 보이게 역순으로 뒤집는다
		 *
		 * 참고) compareToIgnoreCase(): 음수 또는 양수를 반환하며 비교되고 있는 왼쪽 문자열이 오른쪽 문자열보다 클 경우 양수 반환
		 */
		private void sortArray()
		{
			// Names share one prefix and a fixed-width timestamp, so name order is time order.
			// Reversing puts the newest first.
			Comparator<Restore> comparator = (r1, r2) -> r1.getRestoreName().compareToIgnoreCase(r2.getRestoreName());
			Collections.sort(restoreArray, comparator);
			Collections.reverse(restoreArray);
		}

		// 최신 10개만 남기고 나머지 백업 파일은 삭제한다
		private void deleteOldestFile()
		{
			if (restoreArray.size() > 10)
			{
				// Walking from the end means removing index i leaves lower indices unchanged.
				// Entries 0 to 9, the newest ten, stay.
				for (int i = restoreArray.size() - 1; i >= 10; i--)
				{
					Restore r = restoreArray.get(i);
					r.restore_file.delete();
					restoreArray.remove(i);
				}
			}
		}

		/**
		 * 복원 프로세스를 동작시킨다 1. 복원 작업에 필요한 원본(백업) 및 대상(복원) 데이터베이스 파일을 선언한다 2. 대상 데이터베이스
		 * 파일이 없으면 생성한다 3. 백업 파일 복원을 위해 파일을 복사한다 4. 복사가 완료되면 데이터 복원 프로세스를 완료한다
		 */
		private boolean restoreDatabase(int pos)
		{
			File to = new File(PathUtils.DIRECTORY_DATABASE, "habitxdb");
			// pos - 1 skips the header row, as in showCustomDialog.
			File from = restoreArray.get(pos - 1).restore_file;
			try
			{
				// This does nothing if the file exists. FileOutputStream in copyFile truncates it
				// before writing.
				to.createNewFile();
				copyFile(from, to);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}

			// Restore Database
			if (to.exists())
			{
				// true needs the copy to finish, the target file to exist and
				// DbExportRestore.restoreDb to succeed.
				if (DbExportRestore.restoreDb())
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * 복원을 위해 원본 파일을 복사한다. 원본 파일은 backup디렉토리 밑에 저장되어 있는 백업용 데이터베이스 파일이고,
		 * 대상 파일은 복원될 데이터베이스 파일이 된다
		 *
		 * @param srcFile
		 *            원본 파일 - 백업 디렉토리에 저장되어 있는 백업 파일
		 * @param destFile
		 *            대상 파일 - 복원될 데이터베이스 파일
		 * @throws IOException
		 *             파일을 읽을 수 없을 때
		 *
		 * 1. 선언한 변수를 해제할 수 없으면 예외를 발생시킨다
		 */
		private static void copyFile(File srcFile, File destFile) throws IOException
		{
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;

			try
			{
				inputChannel = new FileInputStream(srcFile).getChannel();
				outputChannel = new FileOutputStream(destFile).getChannel();
				// Copies from offset 0 for the source's size at the time of the call.
				inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
			}
			finally
			{
				// 1.
				if (inputChannel != null)
				{
					// Both channels are closed even when the copy throws, and closing each also
					// closes its stream.
					inputChannel.close();
				}
				if (outputChannel != null)
				{
					outputChannel.close();
				}
			}
		}

		/**
		 * 데이터 베이스 폴더 안의 파일 삭제
		 *
		 * @param dir
		 *            데이터베이스가 저장된 디렉토리 정보
		 */
		private void removeDirectory(File dir)
		{
			if (dir.isDirectory())
			{
				File[] files = dir.listFiles();
				for (File file : files)
				{
					removeDirectory(file);
				}
			}
			else
			{
				// Recursion deletes only files, so the folders themselves stay.
				dir.delete();
			}
		}

		/**
		 * 현재시각을 백업 또는 복원한 시간으로 저장한다.
		 */
		public void saveTime()
		{
			// Uses the same yyyyMMddHHmmss form as the backup names, and commit writes
			// synchronously.
			String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
			Utils.edit.putString("SAVE_TIME", date);
			Utils.edit.commit();
		}

		/**
		 * 오늘 날짜 보여주기
		 */
		private String todayFormat()
		{
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		}

	/**
	 * 복원 결과
	 * @return true : 복원 완료, false : 복원 안 됨
	 */
	public boolean isRestore() {
        // false until a restore in this dialog succeeds.
        return isRestore;
    }
}
