/*
 * Watches an EditText and, after each edit, runs two background jobs on separate task stacks. One
 * scans the text with ENTRY_PATTERN into [start, end, type] sections and tints them with
 * background spans. The other compiles the text as a TextPattern and reports a failure through a
 * TextInputLayout error and per-character wavy underlines. Each job cancels the earlier job on its
 * stack before queuing a new one, and only the runnable a task body returns edits the Spannable.
 * Cursor moves and each scan also forward sections to an optional OnUpdateListener through a third
 * stack, and getType classifies a position against those sections.
 */
package com.dorrelor.utility.text;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.utility.span.WavyUnderlineSpan;
import com.dorrelor.utility.tools.ColorUtils;
import com.zenvitec.concurrent.task.Task;
import com.zenvitec.concurrent.task.TaskStack;
import com.zenvitec.concurrent.task.TaskWait;
import com.zenvitec.concurrent.task.async.AsyncTaskStack;
import com.zenvitec.concurrent.util.ExecutorHelper;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.tools.Tools;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPatternHelper implements Closeable, SpanWatcher, TextWatcher
{
	/**
	 * These bits are ORed by getType on top of a section type and sit far above every TYPE bit, so
	 * they never collide; FLAG_MASK is FLAG_START | FLAG_END.
	 */
	public static final int
			FLAG_START = 0x20000000,
			FLAG_END   = 0x40000000,
			FLAG_MASK  = 0x60000000;

	/**
	 * Apart from TYPE_NONE each type is a single bit, so ENTRY_COLORS and getType can test them
	 * with &.
	 */
	public static final int
			TYPE_NONE       = 0,
			TYPE_TEXT       = 2,
			TYPE_NAME       = 4,
			TYPE_EXPRESSION = 8,
			TYPE_FLAGS      = 16;

	public static Pattern ENTRY_PATTERN      = TextPattern.ENTRY_PATTERN;
	public static Pattern FLAG_PATTERN       = TextPattern.FLAG_PATTERN;
	/**
	 * Pairs of (regex group number, section type): group 1 of an ENTRY_PATTERN match becomes a
	 * TYPE_NAME section, group 2 TYPE_EXPRESSION, group 3 TYPE_FLAGS.
	 */
	public static int[]   ENTRY_GROUPS       = new int[]{1, TYPE_NAME, 2, TYPE_EXPRESSION, 3, TYPE_FLAGS};
	/**
	 * Pairs of (type bit, tint). A section takes the tint of the last pair whose bit is set in its
	 * type, and a TRANSPARENT result adds no background span.
	 */
	public static int[]   ENTRY_COLORS       = new int[]{
			TYPE_TEXT, Color.TRANSPARENT,
			TYPE_NAME, ColorUtils.setAlphaF(Color.GREEN, 0.10f),
			TYPE_EXPRESSION, ColorUtils.setAlphaF(Color.RED, 0.10f),
			TYPE_FLAGS, ColorUtils.setAlphaF(Color.BLUE, 0.10f)
	};

	/**
	 * Volatile because task bodies write these on executor threads while the getters may read them
	 * from any thread; mPattern is null after a failed compile.
	 */
	private volatile TextPattern mPattern;
	private volatile int[][] mSections;
	private TaskStack mPatternTask;
	private TaskStack mCompileTask;
	private TaskStack mUpdateTask;
	private EditText mEditText;
	private ViewGroup mEditTextLayout;
	private Executor mExecutor;
	public final TextHolder mErrorText;
	public boolean mShutdown;

	public boolean mPreUpdate;
	public Object[] mErrorTexts;
	public OnUpdateListener mUpdate;

	public TextPatternHelper(){
		this(null, null);
	}

	public TextPatternHelper(Executor exec){
		this(exec, null);
	}

	public TextPatternHelper(Executor exec, Handler exec_handler){
		// Records that the executor is created here, so close() shuts down only an executor this
		// helper owns.
		mShutdown = (exec == null);
		if(mShutdown)
			exec = ExecutorHelper.create(2, 4);

		// Without a handler, results go to the calling thread's looper, or to the main looper when
		// that thread has none.
		if(exec_handler == null){
			Looper loop = Looper.myLooper();
			if(loop == null)
				loop = Looper.getMainLooper();

			exec_handler = new Handler(loop);
		}

		mExecutor = exec;
		mPatternTask = new AsyncTaskStack(exec, exec_handler);
		mCompileTask = new AsyncTaskStack(exec, exec_handler);
		mUpdateTask = new AsyncTaskStack(exec, exec_handler);

		mErrorText = new TextHolder();
		mErrorText.getSrc().text = "Invalid pattern";
		mErrorTexts = null;
	}

	public TextPattern getPattern(){
		return mPattern;
	}

	/**
	 * Waits for the current primary compile task. When TaskWait.awaitCompletion reports true this
	 * returns null; otherwise it returns the last stored pattern, which is null after a compile
	 * error.
	 */
	public TextPattern getPattern(long timeout, TimeUnit unit) throws InterruptedException{
		Task task = null;

		TaskStack comp = mCompileTask;
		if(comp != null){
			try{
				task = comp.getPrimaryTask();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}

		if(TaskWait.awaitCompletion(task, timeout, unit))
			return null;

		return mPattern;
	}

	public int[][] getSections(){
		return mSections;
	}

	public boolean isPatternUpdating(){
		return isRunning(mPatternTask);
	}

	public boolean isPatternCompiling(){
		return isRunning(mCompileTask);
	}

	/**
	 * A stack counts as running only while it is open and its primary task exists and is not done.
	 */
	protected boolean isRunning(TaskStack stack){
		if(stack == null || stack.isClosed())
			return false;

		Task task = stack.getPrimaryTask();
		return (task != null && !task.isDone());
	}

	/**
	 * Fields are cleared before the listener and the SpanWatcher span are removed; failures are
	 * only printed.
	 */
	public void detach(){
		EditText edit = mEditText;

		mEditTextLayout = null;
		mEditText = null;

		if(edit != null){
			try{
				edit.removeTextChangedListener(this);

				Editable text = edit.getText();
				if(text != null)
					text.removeSpan(this);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}

	public void attach(EditText edit){
		attach(edit, null);
	}

	/**
	 * Detaching first keeps the helper on at most one EditText. The span watcher is not added here
	 * but on the first afterTextChanged.
	 */
	public void attach(EditText edit, ViewGroup layout){
		detach();

		mEditTextLayout = layout;
		mEditText = edit;

		if(edit != null){
			try{
				edit.addTextChangedListener(this);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}

	public void update(CharSequence content, boolean immediate){
		update(mSections, content, immediate, false);
	}

	/**
	 * Pending update tasks are cancelled before the listener gets the stack to schedule its own
	 * work on; ranges is null on the mPreUpdate path.
	 */
	protected void update(int[][] ranges, CharSequence content, boolean immediate, boolean spans){
		TaskStack update = mUpdateTask;
		OnUpdateListener updateIf = mUpdate;

		if(updateIf == null || update == null || update.isClosed())
			return;

		try{
			update.cancelAll();

			updateIf.onUpdate(ranges, content, update, immediate, spans);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	@Override
	public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend){
		if(what == Selection.SELECTION_START)
			update(text, false);
	}

	@Override
	public void onSpanAdded(Spannable text, Object what, int start, int end){

	}

	@Override
	public void onSpanRemoved(Spannable text, Object what, int start, int end){

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){

	}

	@Override
	public void afterTextChanged(Editable s){
		if(s == null)
			return;

		try{
			// Re-set on every edit over the whole text with INCLUSIVE_INCLUSIVE, so the watcher
			// keeps covering text typed at either end; setting a span already present moves it
			// instead of adding a second copy.
			s.setSpan(this, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}catch(Throwable e){
			e.printStackTrace();
		}

		try{
			highlightPattern(s);

			compilePattern(s);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	public void highlightPattern(Spannable text){
		// With mPreUpdate the listener is called at once with null sections, before the new scan
		// has produced any.
		if(mPreUpdate)
			update(null, text, true, true);

		TaskStack pattern = mPatternTask;
		if(pattern == null)
			return;

		final Pattern ENTRY_PATTERN = TextPatternHelper.ENTRY_PATTERN;
		final int[] ENTRY_GROUPS = TextPatternHelper.ENTRY_GROUPS;
		final int[] ENTRY_COLORS = TextPatternHelper.ENTRY_COLORS;
		final int ENTRY_COLORS_LEN = ENTRY_COLORS.length;

		// A String snapshot is scanned so the worker thread never reads the live Editable.
		String content = text.toString();
		// cancelAll marks older scans cancelled; their bodies check isCanceled and return null
		// instead of publishing stale sections.
		Task task = pattern.cancelAll().next();

		task.mExec =
				(cur_task) -> {
					Matcher matcher = ENTRY_PATTERN.matcher(content);
					int indexed_len = ENTRY_GROUPS.length;
					List<int[]> sections = new ArrayList<>(8);

					int content_len = content.length();
					int index = 0;
					int text_end;

					// Text sections fill the gaps between matches. For "ab" + a 3-char match +
					// "cd": first pass adds [0,2,TEXT] and the match groups, index becomes 5;
					// second pass finds nothing, adds [5,7,TEXT] and breaks. Empty text yields one
					// [0,0,TEXT].
					do{
						int start;
						if(matcher.find())
							start = matcher.start();
						else
							start = content_len;

						if(index <= start)
							sections.add(new int[]{index, start, TYPE_TEXT});

						if(start >= content_len)
							break;

						text_end = matcher.end();
						index = text_end;

						for(int i=0;i<=indexed_len-2;i+=2){
							/* 不断循环按组捕获 并检查边界，都完成后才会进入下一轮上层判断 */
							int group = ENTRY_GROUPS[i];
							int group_type = ENTRY_GROUPS[i + 1];

							// matcher.start returns -1 for a group that took no part in the match,
							// so the start <= group_start test drops it.
							int group_start = matcher.start(group);
							if(start <= group_start)
								sections.add(new int[]{group_start, matcher.end(group), group_type});
						}
					}while(!cur_task.isCanceled());

					// Cancellation is checked again before and after building the array, so a
					// superseded scan never overwrites mSections.
					if(cur_task.isCanceled())
						return null;

					final int sections_len = sections.size();
					final int[][] sections_array = sections.toArray(new int[sections_len][]);

					if(cur_task.isCanceled())
						return null;

					// mSections is published before the span runnable runs, so getSections may
					// already return the new result.
					mSections = sections_array;

					return () -> {
						update(sections_array, text, false, true);

						/* 清除无效的背景色 */
						removeSpans(text, BackgroundColorSpan.class);

						for(int i=0;i<sections_len;i++){
							int[] section = sections_array[i];

							int start = section[0];
							int end = section[1];
							int type = section[2];

							// Example: a TYPE_NAME section (4) fails the TYPE_TEXT test (2 & 4 =
							// 0), matches the TYPE_NAME pair and gets the green tint.
							int color = Color.TRANSPARENT;
							for(int j=0;j<=ENTRY_COLORS_LEN-2;j+=2){
								if((ENTRY_COLORS[j] & type) != 0)
									color = ENTRY_COLORS[j + 1];
							}

							// Offsets are clamped because the text may have been shortened after
							// the snapshot was scanned.
							int len = text.length();
							start = Math.min(start, len);
							end = Math.min(end, len);

							WavyUnderlineSpan[] underline_spans = text.getSpans(start, end, WavyUnderlineSpan.class);
							// The new tint, or null for TRANSPARENT, is handed to every wavy
							// underline span over the same range as its wrapped span.
							BackgroundColorSpan background_span = (color != Color.TRANSPARENT ? new BackgroundColorSpan(color) : null);

							/* 将背景色span包装进已有的下划线span */
							if(underline_spans != null){
								for(WavyUnderlineSpan span : underline_spans){
									if(span != null)
										span.setWrappedSpan(background_span);
								}
							}

							if(start < end)
								text.setSpan(background_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					};
				};
		task.execute();
	}

	public void compilePattern(Spannable text){
		TaskStack compile = mCompileTask;
		if(compile == null)
			return;

		String content = text.toString();
		// Same cancel-then-queue scheme as highlightPattern, again working on a String snapshot.
		Task task = compile.cancelAll().next();
		task.mExec =
				(cur_task) -> {
					boolean error = false;
					int error_type = -1;
					int error_start = -1;
					int error_end = -1;

					try{
						TextPattern pattern = TextPattern.compile(content);
						if(cur_task.isCanceled())
							return null;

						// mPattern is written only by a task that was not cancelled; only
						// CompileException is handled here, other exceptions leave the task body.
						mPattern = pattern;
					}catch(TextPattern.CompileException e){
						if(cur_task.isCanceled())
							return null;

						error = true;
						mPattern = null;

						error_type = e.type;
						error_start = e.start;
						error_end = e.end;
					}

					// Final copies are needed so the returned runnable can capture the error
					// details.
					final boolean has_error = error;
					final int error_type_id = error_type;
					final int error_from = error_start;
					final int error_to = error_end;

					return () -> {
						TextHolder text_error = null;
						if(has_error){
							try{
								text_error = mErrorText;

								// mErrorTexts holds (error type, message) pairs, where the message
								// may be a TextHolder, a string resource id or a CharSequence; the
								// first matching pair wins, else the default "Invalid pattern"
								// holder stays.
								Object[] errors = mErrorTexts;
								if(errors != null){
									int len = errors.length;
									for(int i=0;i<=len-2;i+=2){
										int error_id = (int)errors[i];
										Object error_texts = errors[i + 1];

										if(error_texts != null && error_id == error_type_id){
											if(error_texts instanceof TextHolder){
												text_error = (TextHolder)error_texts;
												break;
											}else if(error_texts instanceof Integer){
												text_error = TextHolder.withTextRes((int)error_texts);
												break;
											}else if(error_texts instanceof CharSequence){
												text_error = TextHolder.withText((CharSequence)error_texts);
												break;
											}
										}
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}
						}

						// A layout failure is held back so the underlines are still redrawn, and
						// is rethrown wrapped at the end.
						Exception layout_error = null;
						try{
							ViewGroup layout = mEditTextLayout;
							if(layout instanceof TextInputLayout){
								TextInputLayout input = (TextInputLayout)layout;

								Context context = layout.getContext();
								if(has_error){
									input.setErrorEnabled(true);
									input.setError(text_error.getText(context, ""));
								}else if(input.isErrorEnabled())
									input.setErrorEnabled(false);
							}
						}catch(Exception e){
							layout_error = e;
						}

						// Old underlines are removed on every compile, so a successful compile
						// clears earlier error marks.
						removeSpans(text, WavyUnderlineSpan.class);

						if(has_error){
							// The error range is clamped and widened to at least one character:
							// from 3 to 3 in 10 chars underlines [3,4); from 10 in 10 chars clamps
							// to [10,10) and draws nothing.
							int len = text.length();
							int start = Math.min(error_from, len);
							int end = Math.min(error_to, len);
							end = Math.max(end, start + 1);
							end = Math.min(end, len);

							// The first background span in the range becomes the wrapped span of
							// each new underline.
							BackgroundColorSpan[] bg = text.getSpans(start, end, BackgroundColorSpan.class);
							BackgroundColorSpan bg_span = (bg != null && bg.length > 0 ? bg[0] : null);

							for(int i=start;i<end;i++){
								/* 按单个字符绘制错误风格 */
								WavyUnderlineSpan span = new WavyUnderlineSpan(0, Color.RED,
										Tools.dpToPx(1.48f), Tools.dpToPx(2.43f),
										null);
								span.setWrappedSpan(bg_span);

								text.setSpan(span, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}

						if(layout_error != null)
							throw new RuntimeException(layout_error);
					};
				};
		task.execute();
	}

	@Override
	public void close(){
		/* 删除可能有的 edit 状态 */
		detach();

		// The executor is shut down only when the constructor created it; an executor passed in is
		// left running.
		Executor exec = mExecutor;
		mExecutor = null;

		try{
			if(exec instanceof ExecutorService && mShutdown)
				((ExecutorService)exec).shutdown();
		}catch(Throwable e){
			e.printStackTrace();
		}

		TaskStack pattern = mPatternTask;
		TaskStack compile = mCompileTask;
		TaskStack update = mUpdateTask;
		// Fields are nulled before closing, so later highlightPattern, compilePattern and update
		// calls find no stack and return early.
		mUpdateTask = null;
		mCompileTask = null;
		mPatternTask = null;

		try{
			if(pattern != null)
				pattern.close();

			if(compile != null)
				compile.close();

			if(update != null)
				update.close();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	public static interface OnUpdateListener
	{
		/**
		 * sections is null on the mPreUpdate call; highlight is true for calls from
		 * highlightPattern and false for cursor moves and update(CharSequence, boolean).
		 */
		public void onUpdate(int[][] sections, CharSequence content, TaskStack task, boolean immediate, boolean highlight);
	}

	/**
	 * Removes every span of the given class over the whole text.
	 */
	static <T> void removeSpans(Spannable text, Class<T> type){
		T[] spans = text.getSpans(0, text.length(), type);
		for(T span : spans){
			text.removeSpan(span);
		}
	}

	/* 获取当前位置的被捕获的Section的类型分类 */
	public static int getType(int[][] sections, CharSequence sequence, int pos, boolean after, int[] info_args){
		// info_args, when given, must hold at least three ints and receives the chosen [start,
		// end, type], or -1, -1, TYPE_NONE when no section holds pos.
		if(info_args != null){
			Arrays.fill(info_args, 0, 3, -1);
			info_args[2] = TYPE_NONE;
		}

		final int len = sections.length;
		// With after set, pos is a caret between characters, so pos equal to the length is
		// accepted and a section ending at pos still holds it; otherwise pos is a character index.
		// A null sequence skips this bounds check.
		final boolean content_valid = (sequence == null || (after ? pos <= sequence.length() : pos < sequence.length()));
		if(pos < 0 || !content_valid)
			return TYPE_NONE;

		int start = -1;
		int end = -1;
		int type = TYPE_NONE;
		int[] section = null;

		int pass_len = -1;
		// Walking backwards and accepting any containing section no longer than the best so far
		// leaves the shortest one, with the lowest index winning ties. Example: pos 4 inside [2,8]
		// and [3,5] picks [3,5].
		for(int i=len-1;i>=0;i--){
			int[] sect = sections[i];
			int sect_start = sect[0];
			int sect_end = sect[1];
			int sect_pass_len = sect_end - sect_start;
			if(sect_pass_len < 0 || !(sect_start <= pos && (after ? sect_end >= pos : sect_end > pos)) || !(pass_len < 0 || pass_len >= sect_pass_len))
				continue;

			start = sect_start;
			end = sect_end;
			pass_len = sect_pass_len;

			section = sect;
		}

		if(section == null)
			return type;

		if(info_args != null)
			System.arraycopy(section, 0, info_args, 0, 3);

		type = section[2];

		/* 是文本区块的起点或终点 */
		if(pos <= start)
			type |= FLAG_START;

		// Example with section [3,5] and after false: pos 3 gets FLAG_START and pos 4, the last
		// character, gets FLAG_END; with after true only pos 5 gets FLAG_END.
		if(pos >= (after ? end : end - 1))
			type |= FLAG_END;

		// Only for a TYPE_FLAGS section in caret mode with text, FLAG_PATTERN is rerun inside the
		// section and the first match holding pos, ends inclusive, replaces the edge flags and the
		// info_args range.
		checks:{
			if(!((type & TYPE_FLAGS) != 0 && after && sequence != null))
				break checks;

			Matcher matcher = FLAG_PATTERN.matcher(sequence);
			matcher.region(start, end);
			while(matcher.find()){
				int match_start = matcher.start();
				int match_end = matcher.end();
				if(!(match_start <= pos && match_end >= pos))
					continue;

				/* 移除原本的标记 添加新标记 */
				type &= ~(FLAG_START) & ~(FLAG_END);

				if(pos <= match_start)
					type |= FLAG_START;

				if(pos >= match_end)
					type |= FLAG_END;

				if(info_args != null){
					info_args[0] = match_start;
					info_args[1] = match_end;
				}

				break;
			}
		}

		if(info_args != null)
			info_args[2] = type;

		return type;
	}
}
