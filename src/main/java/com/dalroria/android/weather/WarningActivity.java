/*
 * Shows a weather warning that is downloaded in the background and reformatted for reading. The
 * "warningInfo" preference holds "~"-separated pairs of label then URL. WarningFetchThread picks
 * the URL for selectedPosition, downloads it through HttpGetThread, and lets parseWarning turn the
 * headline, description and instruction tags into warningText, using formatText for the body. The
 * thread then posts message 3 to messageHandler, which on the UI thread fills a spinner with the
 * labels when there is more than one pair and shows warningText. Picking a different spinner item
 * starts a new fetch; onCreate starts the first one.
 */
package com.dalroria.android.weather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.StringTokenizer;

public class WarningActivity extends Activity 
{
	ProgressDialog progressDialog = null;
	/**
	 * Both dialogs are dismissed and cleared when a fetch ends; dialog is also dismissed in
	 * onStop.
	 */
	Dialog dialog = null;
	
	/**
	 * Set by touchListener on a finger lift and cleared each time message 3 rebuilds the spinner.
	 */
	volatile boolean userTouched;
	/**
	 * Index of the label/URL pair in "warningInfo"; the URL token sits at 2 * selectedPosition +
	 * 1.
	 */
	volatile int selectedPosition;
	volatile int lastSelectedPosition;
	/**
	 * Written by the fetch thread and read by the UI handler; volatile makes the new value visible
	 * across the two threads.
	 */
	volatile String warningText;
	
	WarningFetchThread warningThread;
	/**
	 * Refers to the loader of the latest fetch and is replaced by each new WarningFetchThread.
	 */
	HttpGetThread textLoader;

	
	/**
	 * Reworks one StringBuffer in successive passes. It drops non-printing characters, splits
	 * indented blocks into paragraphs for unbulleted text, joins or doubles line breaks,
	 * optionally breaks the lead text into two-sentence lines, adds a space after attached
	 * ellipses, deletes "&...;" runs, and puts a line break before every '*'.
	 */
	private static String formatText(String text, boolean truncate)
	{
		String linefeed = new String(new byte[] {10});
		
		// text without '*' bullets uses four-space indents for its blocks
		boolean hasParagraphs = false;
		if (text.indexOf("*") == -1)
		{
			hasParagraphs = true;
		}
		
		StringBuffer buffer = new StringBuffer(text);
		char ch;
		// Walks backward so each deletion shifts only characters that were already checked; kept
		// are codes 32 to 126 and '\n', so "A\r\nB" becomes "A\nB".
		for (int i = buffer.length() - 1; i >= 0; i--)
		{
			ch = buffer.charAt(i);
			if ((ch < 32 || ch > 126) && ch != '\n')
			{
				buffer.deleteCharAt(i);
			}
		}

		if (hasParagraphs)
		{
			int from = 0;
			paragraphs:
			while (true)
			{
				boolean insertLinefeed = true;
				nextIndent:
				while (true)
				{
					// Each pass of nextIndent looks for the next run of four spaces at or after
					// from; when there is none, the paragraph pass ends.
					from = buffer.indexOf("    ", from);
					if (from == -1)
					{
						break paragraphs;
					}
					
					// put an empty line before the start of the indented line
					if (insertLinefeed)
					{
						// Steps back to the preceding '\n', or to -1 when there is none, and
						// inserts a '\n' at the start of the indented line so the block begins
						// after an empty line.
						int i = from;
						while (i >= 0 && buffer.charAt(i) != '\n')
						{
							i--;
						}
						buffer.insert(i + 1, '\n');
						insertLinefeed = false;
					}

					from = from + 4;
					
					// Extra spaces past the first four are deleted so every indent is exactly four
					// wide, up to the end of the text.
					while (from < buffer.length() && buffer.charAt(from) == ' ')
					{
						buffer.deleteCharAt(from);
					}
					
					// Skips over the word that follows the indent until it reaches whitespace.
					while (from < buffer.length())
					{
						if (!Character.isWhitespace(buffer.charAt(from)))
						{
							from++;
							continue;
						}
						if (buffer.charAt(from) == ' ')
						{
							// A space followed by a non-letter, or ending the text, steps back one,
							// so the next search can treat that spot as a new indent.
							if (from + 1 == buffer.length() || !Character.isLetter(buffer.charAt(from + 1)))
							{
								from--;
							}
							continue nextIndent;
						}
						if (buffer.charAt(from) != '\n')
						{
							continue nextIndent;
						}
						
						// a line break inside the block: either split off a new
						// paragraph or join the next line with an indent
						int mark = from + 1;
						int k = mark;
						while (k < buffer.length())
						{
							if (!Character.isWhitespace(buffer.charAt(k)))
							{
								k++;
								continue;
							}
							k++;
							if (!Character.isLetter(buffer.charAt(k)))
							{
								buffer.replace(from, mark, "    ");
								continue nextIndent;
							}
							while (k < buffer.length())
							{
								if (!Character.isWhitespace(buffer.charAt(k)))
								{
									k++;
									continue;
								}
								k++;
								if (Character.isLetter(buffer.charAt(k)))
								{
									buffer.setCharAt(from, '\n');
									buffer.insert(mark, '\n');
									continue paragraphs;
								}
								buffer.replace(from, mark, "    ");
								continue nextIndent;
							}
							break;
						}
						break;
					}
					// Reached when the scan runs off the end of the text, which ends the paragraph
					// pass.
					break paragraphs;
				}
			}
		}
		
		boolean removeCR;
		boolean insertBreak;
		
		// Second pass: each linefeed is kept, turned into a space to join two lines, or doubled to
		// leave an empty line.
		int from = 0;
		while (true)
		{
			removeCR = false;
			insertBreak = false;

			from = buffer.indexOf(linefeed, from);
			if (from == -1)
			{
				break;
			}

			// A linefeed at the very start or end is joined only when a letter or digit sits next
			// to it.
			if (from == 0)
			{
				if (from + 1 < buffer.length() && 
					Character.isLetterOrDigit(buffer.charAt(from + 1)))
				{
					removeCR = true;
				}
			}
			else if (from == buffer.length() - 1)
			{
				if (Character.isLetterOrDigit(buffer.charAt(from - 1)))
				{
					removeCR = true;
				}
			}
			else
			{
				// An inner break that follows ',' is joined and one that follows '.' is doubled.
				// Breaks before '*' or '.', or at index 2 or less, are left alone by this rule.
				if (from > 2 && from + 1 < buffer.length() && 
						buffer.charAt(from + 1) != '*' && buffer.charAt(from + 1) != '.' )
				{
					if (buffer.charAt(from - 1) == ',')
					{
						removeCR = true;
					}
					if (buffer.charAt(from - 1) == '.')
					{
						insertBreak = true;
					}
				}
				// A break between two letters or digits is joined, so "heavy\nrain" becomes "heavy
				// rain".
				if (from + 1 < buffer.length() && Character.isLetterOrDigit(buffer.charAt(from - 1)) &&
						Character.isLetterOrDigit(buffer.charAt(from + 1)))
				{
					removeCR = true;
				}
			}
			if (insertBreak)
			{
				// "rain.\nWinds" becomes "rain.\n\nWinds"; adding 2 moves from past both linefeeds
				// so the new one is not tested again.
				buffer.insert(from, '\n');
				from = from + 2;
				continue;
			}
			else if (removeCR)
			{
				buffer.setCharAt(from, ' ');
			}
			
			from++;
			continue;
		}

		// for bulleted text, break the part before the first '*' after every second sentence
		if (truncate)
		{
			// ".." jumps three characters so an ellipsis does not count as a sentence end. With
			// hasParagraphs the count still runs but no break is made. For "A b. C d. E" the space
			// after "d." turns into '\n'.
			int sentenceCount = 0;
			int i = 0;
			while (i < buffer.length())
			{
				if (buffer.charAt(i) == '*')
				{
					break;
				}

				if (buffer.charAt(i) == '.')
				{
					if ((i + 1) < buffer.length())
					{
						if (buffer.charAt(i + 1) == '.')
						{
							i = i + 3;
							continue;
						}
						else if (buffer.charAt(i + 1) == ' ')
						{
							sentenceCount++;
							if (!hasParagraphs && sentenceCount >= 2)
							{
								buffer.setCharAt(i + 1, '\n');
								sentenceCount = 0;
								i = i + 1;
								continue;
							}
						}
					}
				}
				
				i++;
			}
		}

		// "..." glued to a preceding non-space and followed by a non-space gets a space after it,
		// so "rain...then" becomes "rain... then". An ellipsis that follows whitespace is skipped
		// unchanged.
		int ellipsisIdx = 0;
		while (ellipsisIdx < buffer.length())
		{
			ellipsisIdx = buffer.indexOf("...", ellipsisIdx);
			if (ellipsisIdx == -1)
			{
				break;
			}
			
			if ((ellipsisIdx - 1 < 0) ||
				(!Character.isWhitespace(buffer.charAt(ellipsisIdx - 1))))
			{
				ellipsisIdx = ellipsisIdx + 3;
				if ((ellipsisIdx < buffer.length() && Character.isWhitespace(buffer.charAt(ellipsisIdx))) ||
					(ellipsisIdx >= buffer.length()))
				{
					continue;
				}
				else
				{
					buffer.insert(ellipsisIdx, ' ');
					continue;
				}
			}
			else
			{
				ellipsisIdx = ellipsisIdx + 3;
			}
		}
		
		// remove HTML junk chars
		from = 0;
		while (true)
		{
			// Deletes from each '&' through the next ';', so "a &amp; b" becomes "a  b"; an '&'
			// with no later ';' stops the pass and is kept.
			from = buffer.indexOf("&", from);
			if (from == -1)
			{
				break;
			}
			
			int len = buffer.indexOf(";", from);
			if (len != -1)
			{
				len = len + 1;
				buffer.delete(from, len);
			}
			else
			{
				break;
			}
		}		
		from = 0;
		while (true)
		{
			// Adding 2 steps past the inserted linefeed and the star, so the same '*' is not found
			// again.
			from = buffer.indexOf("*", from);
			if (from == -1)
			{
				break;
			}
			
			buffer.insert(from, linefeed);
			from = from + 2;
		}		

		return buffer.toString();
	}

	/**
	 * Builds warningText from the first <headline>, <description> and <instruction> in the
	 * response, each read up to the next '<'. The headline is upper-cased and followed by an empty
	 * line. The description is formatted with truncate on, and the instructions follow the header
	 * bytes with truncate off. warningText is reset to "" first, so an empty response shows
	 * nothing.
	 */
	protected void parseWarning(StringBuffer sb)
	{
		String instructionsHeader 
			= new String(new byte[] {
				10, 10, 73, 78, 83, 84, 82, 85, 67, 84, 73, 79, 78, 83, 58, 10, 10});

		warningText = "";
		StringBuffer warning = new StringBuffer();
		
		String text = sb.toString();
		if (text != null && text.length() > 0)
		{
			int idx = text.indexOf("<headline>");
			if (idx != -1)
			{
				// 10 is the length of "<headline>", so idx lands on the first character of the
				// content.
				idx = idx + 10;
				int endIdx = text.indexOf("<", idx);
				String headline = text.substring(idx, endIdx);
				StringBuffer headlineText = new StringBuffer(headline);
				for (int i = 0; i < headlineText.length(); i++)
				{
					char ch = headlineText.charAt(i);
					if (Character.isLetter(ch))
					{
						headlineText.setCharAt(i, Character.toUpperCase(ch));
					}
				}
				warning.append(headlineText.toString());
				warning.append('\n');
				warning.append('\n');
			}
			
			idx = text.indexOf("<description>");
			if (idx != -1)
			{
				// 13 is the length of "<description>"; the same count skips "<instruction>" below.
				idx = idx + 13;
				int endIdx = text.indexOf("<", idx);
				String desc = text.substring(idx, endIdx);
				String formattedText = formatText(desc, true);
				warning.append(formattedText);
			}

			idx = text.indexOf("<instruction>");
			if (idx != -1)
			{
				idx = idx + 13;
				int endIdx = text.indexOf('<', idx);
				String instructions = text.substring(idx, endIdx);
				if (instructions != null && !instructions.equals(""))
				{
					StringBuffer instructionText = new StringBuffer(instructions);
					int ctr = 0;
					// Strips leading non-letters so the header sits directly above the text;
					// instructions with no letter at all are stripped to nothing.
					while (instructionText.length() > 0 && !Character.isLetter(instructionText.charAt(ctr)))
					{
						instructionText.deleteCharAt(ctr);
					}
					instructionText.insert(0, instructionsHeader);
					String formattedText = formatText(instructionText.toString(), false);
					warning.append(formattedText);
				}
			}

			
			String polygon = null;
			
			idx = text.indexOf("<polygon>");
			if (idx != -1)
			{
				// The polygon text is parsed into points as "lat~lon~" pairs, and whole-number
				// values get ".0". The result is not used in warningText.
				int endIdx = text.indexOf("<", idx + 1);
				if (endIdx != -1)
				{
					polygon = text.substring(idx + 9, endIdx);
					StringBuffer points = new StringBuffer();
					String ps = polygon.trim();
					if (ps.length() > 0)
					{
						idx = 0;
						while (true)
						{
							int spaceIdx = ps.indexOf(" ", idx);
							if (spaceIdx == -1 || idx >= endIdx)
							{
								break;
							}
							int commaIdx = ps.indexOf(",", idx);
							if (commaIdx != -1)
							{
								String latText = ps.substring(idx, commaIdx);
								points.append(latText);
								points.append("~");
								
								String lonText = ps.substring(commaIdx + 1, spaceIdx);
								if (lonText.indexOf(".") == -1)
								{
									points.append(lonText);
									lonText = ".0";
								}
								
								points.append(lonText);
								points.append("~");
								
								idx = spaceIdx + 1;
							}
						}
					}
				}
			}
			
			warningText = warning.toString();
		}
	}
	
	public final class WarningFetchThread extends Thread
	{
		public final void run()
		{
			StringBuffer sb = new StringBuffer(8*1024);
			
			String[] warningInfo = new String[3];
			warningInfo[0] = "";
			warningInfo[1] = "";
			warningInfo[2] = "";
			String infoList = getSharedPreferences("Weather_Prefs",0).getString("warningInfo","");

			// StringTokenizer skips empty tokens, so an empty label or URL would shift every later
			// pair by one token.
			StringTokenizer st = new StringTokenizer(infoList, "~");
			int numItems = st.countTokens();
			String[] elems = new String[numItems];
			int ctr = 0;
			while (st.hasMoreTokens())
			{
				elems[ctr] = st.nextToken();
				ctr++;
			}

			String[] errorBuffer = new String[1];
			String url = "";
			// For example, selectedPosition 1 reads token 3. When that index is past the end, url
			// stays "" and is still handed to the loader.
			int dataPos = selectedPosition * 2 + 1;

			if (dataPos < numItems)
			{
				url = elems[dataPos];
			}			
			
			HttpGetThread loader = new HttpGetThread(sb, url, errorBuffer);
			textLoader = loader;
			loader.start();
			
			// Busy-waits until this fetch's own loader ends: the static finished flag of
			// HttpGetThread is shared with any other fetch.
			while (loader.isAlive())
			{
				Thread.yield();
			}

			boolean errorOccurred = false;
			// A non-empty entry in errorBuffer skips parsing, so warningText keeps whatever the
			// previous fetch produced.
			if (errorBuffer[0] != null && !errorBuffer[0].equals(""))
			{
				errorOccurred = true;
			}
			
			if (!errorOccurred)
			{
				parseWarning(sb);
			}

			
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
			// messageHandler was created with the activity on the main thread, so the spinner and
			// text updates run there and not on this worker thread.
			Message message = messageHandler.obtainMessage();
			message.what = 3;
			messageHandler.sendMessage(message);
		}
	}		
	
	private Handler messageHandler = new Handler() 
	{
		public final void handleMessage(Message msg) 
		{
			if (msg.what == 3)
			{
				userTouched = false;				

				Spinner spinner = (Spinner) findViewById(R.id.warning_spinner);
				
				String list = getSharedPreferences("Weather_Prefs", 0).
				getString("warningInfo", "");
				StringTokenizer st = new StringTokenizer(list, "~");
				int numTokens = st.countTokens();
				
				// More than two tokens means more than one label/URL pair; with a single warning
				// the spinner is hidden.
				if (numTokens > 2)
				{
					spinner.setVisibility(View.VISIBLE);
					spinner.setOnItemSelectedListener(itemSelectedListener);
					spinner.setOnTouchListener(touchListener);
					ArrayAdapter<String> adapter = 
						new ArrayAdapter<String>(WarningActivity.this,
							android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
					int i = 0;
					String[] infoList = new String[numTokens];
					while (st.hasMoreTokens())
					{
						infoList[i] = st.nextToken();
						i++;
					}
					// Only even tokens are labels, so spinner item i lines up with pair i and with
					// selectedPosition.
					for (i = 0; i < numTokens; i += 2)
					{
						adapter.add(infoList[i]);
					}
					spinner.setAdapter(adapter);
					
					// Restoring the selection does not start another fetch, because onItemSelected
					// acts only when pos differs from selectedPosition.
					if (selectedPosition >= 0)
					{
						spinner.setSelection(selectedPosition);
					}
				}
				else
				{
					spinner.setVisibility(View.INVISIBLE);
				}

				TextView txtview = (TextView)findViewById(R.id.warning_text);
				txtview.setMovementMethod(new ScrollingMovementMethod());
				txtview.setText(warningText);
			}
		}
	};


	protected View.OnTouchListener touchListener = new View.OnTouchListener() 
	{
		public final boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				userTouched = true;
			}
			// Returning false leaves the event unconsumed, so the spinner still opens as usual.
			return false;
		}
	};	

	protected AdapterView.OnItemSelectedListener itemSelectedListener = 
		new AdapterView.OnItemSelectedListener() 
	{
		public final void onItemSelected(AdapterView parent, 
				View v, int pos, long id) 
		{
			// A fetch starts only on a real change, which keeps the selection restored in
			// messageHandler from looping into new fetches.
			if (selectedPosition != pos)
			{
				selectedPosition = pos;
				lastSelectedPosition = pos;
				
				warningThread = new WarningFetchThread();
				warningThread.start();
			}
		}

		public final void onNothingSelected(AdapterView parent) 
		{
		}
	};	
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.warning_screen);
		
		// resize for big screen
		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		SharedPreferences settings = getSharedPreferences("Weather_Prefs", 0);
		// Only on landscape screens at least 1000 pixels wide, the layout is centred at 500
		// pixels, or at 768 when the stored density is 2.0 or more; a missing density reads as 0
		// and gives 500.
		if (width > height && width >= 1000)
		{
			LinearLayout main = (LinearLayout)findViewById(R.id.warning_layout);
			float density = settings.getFloat("display_density", 0.0f);
			int desiredWidth = 500;
			if (density >= 2.0)
			{
				desiredWidth = 768;
			}
			FrameLayout.LayoutParams params = 
				new FrameLayout.LayoutParams(desiredWidth, 
					ViewGroup.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			main.setLayoutParams(params);
		}		

		// selectedPosition is not set here, so the first fetch uses its default of 0, the first
		// pair.
		lastSelectedPosition = 0;
		
		userTouched = false;
		
		warningThread = new WarningFetchThread();
		warningThread.start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// In portrait the layout width is set to the full display width.
		if (height > width)
		{
			// force screen to resize
			LinearLayout controls = (LinearLayout)findViewById(R.id.warning_layout);
			ViewGroup.LayoutParams params = controls.getLayoutParams();
			params.width = width;
			controls.setLayoutParams(params);
		}
	}

	@Override
	protected void onStop()
	{
		// Only dialog is dismissed here; progressDialog is left to the fetch thread.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		super.onStop();
	}
	
}
