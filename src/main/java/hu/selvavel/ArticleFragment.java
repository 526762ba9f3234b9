/*
 * Shows one news article from the local database in a WebView by filling an HTML template asset
 * with the article's fields and with CSS chosen by the stored font-size and night-mode settings.
 * onCreate reads those settings and the article id, then queues an Updater refresh for the
 * article. onCreateView wires the buttons and renders at once if the article is already stored; if
 * not, it sets the updateView flag and waits for the Updater broadcast. While the fragment is
 * resumed, a broadcast receiver calls updateView(false) on a successful update. Links inside the
 * page are intercepted and become fragment transactions for galleries, tags and related articles,
 * and bookmarks are toggled on a background task.
 */
package hu.selvavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

public class ArticleFragment extends SherlockFragment  {
	SherlockFragment mContent;
	View actionbarview;
	View actionbarviewbookmarked;
	LayoutInflater layoutInflater;
	final static String myAddr="ArticleBO.html";
	WebView myWebView;
	String myUrl;
	View view;
	ActionBar actionBar;
	ImageView actionBarBookmark;
	WebView body;
	TextView actionBarTitle;
	LinearLayout adult;
	LinearLayout buttons;
	ProgressBar progress1;
	private SharedPreferences settings;
	private SharedPreferences mSharedPrefs;
	private SharedPreferences.Editor mEditor;
	/**
	 * 0 selects the small-font stylesheet and 1 the large one; it is persisted under "text_size"
	 * and flipped by the font button.
	 */
	private int fontSize = 0;
	/**
	 * 0 is day and 1 is night; it picks the day or night stylesheet and the "dark"/"light"
	 * Facebook scheme, and is persisted under "night_mode".
	 */
	private int nightMode = 0;
	long articleId;
	int updaterStatus = -1;
	/**
	 * When true, updateView(false) reloads the page. It is set when the article was not yet stored
	 * at view creation, or after a font or night toggle, and it is never reset.
	 */
	private boolean updateView = false;
	/**
	 * True while the control bar and action bar are hidden by the long-press toggle.
	 */
	private boolean fullScreen = false;
	/**
	 * Set from the article's favorite column and from the bookmark task; onResume uses it to
	 * choose the bookmark icon.
	 */
	private boolean bookmarked = false;
	private DatabaseHelper db = null;
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Report the screen view to Google Analytics
        Tracker easyTracker = GoogleAnalytics.getInstance(getSherlockActivity()).getTracker("UA-XXXXXXXX-X");
        	easyTracker.send(MapBuilder
        		.createAppView()
        		.set("&cd", "Cikkoldal")
        		.build()
        );
    }
	
	@Override
	public void onResume() {
		super.onResume();
		actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB0F0F")));
        
        // Reattaches the custom action bar view inflated in onCreate and looks up its title and
        // bookmark views again.
        actionBar.setCustomView(actionbarview);
        actionBarTitle = (TextView)actionbarview.findViewById(R.id.news_text);   
        actionBarBookmark = (ImageView) actionbarview.findViewById(R.id.bookmark_icon);
        
        if (bookmarked) {
        	actionBarBookmark.setImageResource(R.drawable.bookmark_icon);
        } else {
        	actionBarBookmark.setImageResource(R.drawable.bookmark_light_icon);
        }
        
        // Brings fullScreen and the control bar back in line with the action bar's real
        // visibility, because the long-press toggle may have left the action bar hidden.
        if (!actionBar.isShowing()) {
            this.view.findViewById(R.id.controlBar).setVisibility(View.GONE);
            fullScreen = true;
        } else {
            this.view.findViewById(R.id.controlBar).setVisibility(View.VISIBLE);
            fullScreen = false;
        }

		actionBar.setDisplayShowCustomEnabled(true);
		// Registered only while resumed and paired with the unregister in onPause, so Updater
		// results that arrive while paused are not delivered here.
		getSherlockActivity().registerReceiver(broadcastReceiver, new IntentFilter(Updater.BROADCAST_ACTION));
		
		((MainActivity) getSherlockActivity()).subContent = this;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getSherlockActivity().unregisterReceiver(broadcastReceiver);
		
		((MainActivity) getSherlockActivity()).subContent = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings =  PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		mSharedPrefs = getActivity().getSharedPreferences("olvaso", Context.MODE_PRIVATE);
		mEditor = mSharedPrefs.edit();
		// Both settings are read once here. The toggle handlers write changes back through
		// mEditor.
		nightMode = mSharedPrefs.getInt("night_mode", 0);
		fontSize = mSharedPrefs.getInt("text_size", 0);
		
		// Precondition: the fragment must be created with arguments holding "articleId"; the
		// navigation code in this class always supplies it.
		articleId = this.getArguments().getLong("articleId");
		
		// Asks the Updater service to refresh this article without a forced reload. Its outcome
		// comes back as an Updater.BROADCAST_ACTION broadcast, which broadcastReceiver handles.
		Intent i = new Intent(getSherlockActivity(), Updater.class);
		i.putExtra("function", "updateArticle");
		i.putExtra("articleid", articleId);
		i.putExtra("force_reload", 0);
		WakefulIntentService.sendWakefulWork(getSherlockActivity(), i);

		if (savedInstanceState != null)
			mContent = (SherlockFragment) getFragmentManager().getFragment(
					savedInstanceState, "mContent");
		
		actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EB0F0F")));
		layoutInflater = (LayoutInflater)getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The custom action bar view is inflated once per fragment; onResume sets it again and
		// reads its child views.
		actionbarview = layoutInflater.inflate(R.layout.actionbar_article, null);
		actionbarviewbookmarked = layoutInflater.inflate(R.layout.actionbar_article_bookmarked,null);
        actionBar.setCustomView(actionbarview);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBarTitle = (TextView)actionbarview.findViewById(R.id.news_text);   
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.fragment_article, container, false);
		// Kept in a field because updateView, onResume and the listeners look up child views
		// through it.
		this.view = view;
		
		db = DatabaseHelper.getHelper(getSherlockActivity());
		
		body = (WebView)view.findViewById(R.id.article);
		body.setLongClickable(true);
		// A long press hides or shows the control bar and the action bar together. Returning true
		// consumes the long click.
		body.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (!fullScreen) {
					ArticleFragment.this.view.findViewById(R.id.controlBar).setVisibility(View.GONE);
					actionBar.hide();
					fullScreen = true;
				} else {
					ArticleFragment.this.view.findViewById(R.id.controlBar).setVisibility(View.VISIBLE);
					fullScreen = false;
					actionBar.show();
				}
				return true;
			}
		});
		progress1 = (ProgressBar)view.findViewById(R.id.progressBar1);        
        adult = (LinearLayout)view.findViewById(R.id.adult);
        buttons = (LinearLayout)view.findViewById(R.id.controlBar);
        ImageView fontButton = (ImageView)view.findViewById(R.id.fontSize);
        // This local shadows the nightMode field, so the code below reaches the field through
        // this. or ArticleFragment.this.
        ImageView nightMode = (ImageView)view.findViewById(R.id.nightmode);
        ImageView shareButton = (ImageView)view.findViewById(R.id.share);

        if (this.nightMode == 1) {
        	nightMode.setImageResource(R.drawable.ejszakai_ikon_on);
        } else {
        	nightMode.setImageResource(R.drawable.ejszakai_ikon_off);
        }
        if (fontSize == 1) {
        	fontButton.setImageResource(R.drawable.betu_ikon_on);
        } else {
        	fontButton.setImageResource(R.drawable.betu_ikon_off);
        }
        // Flips fontSize between 0 and 1, persists it, and sets updateView so that
        // updateView(false) reloads the page with the other stylesheet.
        fontButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if (fontSize == 0) {
            		((ImageView)arg0).setImageResource(R.drawable.betu_ikon_on);
            		fontSize = 1;
            		mEditor.putInt("text_size", 1);
            	} else {
            		fontSize = 0;
            		mEditor.putInt("text_size", 0);
            		((ImageView)arg0).setImageResource(R.drawable.betu_ikon_off);
            	}
            	mEditor.commit();
            	updateView = true;
            	updateView(false);
            }
        });
        // Same pattern as the font button, for the day and night stylesheet.
        nightMode.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if (ArticleFragment.this.nightMode == 0) { 
            		ArticleFragment.this.nightMode = 1;
            		((ImageView)arg0).setImageResource(R.drawable.ejszakai_ikon_on);
            		mEditor.putInt("night_mode", 1);
            	} else { 
            		ArticleFragment.this.nightMode = 0; 
            		((ImageView)arg0).setImageResource(R.drawable.ejszakai_ikon_off);
            		mEditor.putInt("night_mode", 0);
            	}
            	mEditor.commit();
            	updateView = true;
            	updateView(false);
            }
        });
        
        // Loaded once for the initial wiring. The share handler loads the article again at click
        // time, so it uses any data the Updater stored since.
        final DatabaseHelper.Article article = db.new Article(articleId);
        
        shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHelper.Article shown = db.new Article(articleId);
				shareIt(shown.SEOlink, "portal.example: " + shown.title);
			}
		});
        
        // An _id of -1 or a null body means the article is not stored yet. Rendering waits for the
        // Updater broadcast, and the flag makes that updateView(false) call load the page.
        if (article._id == -1 || article.body == null) {
        	updateView = true;
        } else {
        	ImageView prevArticle = (ImageView)view.findViewById(R.id.prevArticle);
    		ImageView nextArticle = (ImageView)view.findViewById(R.id.nextArticle);
    		
    		// Only valid neighbours get a handler here; updateView later also installs the toast
    		// handlers for missing ones.
    		if (article.preArticle > 0) {
                prevArticle.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                    	Bundle bundle = new Bundle();
                    	long article_id = article.preArticle;
                		SherlockFragment mContent = new ArticleFragment();
                		bundle.putLong("articleId", article_id);
                		mContent.setArguments(bundle);
                        FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                        th.replace(R.id.content_frame, mContent);
                        th.addToBackStack(null);
                        th.commit();
                    }
                });
            }
    		if (article.postArticle > 0) {
                nextArticle.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                    	Bundle bundle = new Bundle();
                    	long article_id = article.postArticle;
                		SherlockFragment mContent = new ArticleFragment();
                		bundle.putLong("articleId", article_id);
                		mContent.setArguments(bundle);
                        FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                        th.replace(R.id.content_frame, mContent);
                        th.addToBackStack(null);
                        th.commit();
                    }
                });
            }

            // Only ever set to true here. onResume runs after onCreateView, so the icon it picks
            // reflects this value.
            if (article.favorite == 1) {
            	bookmarked = true;
            } 
    		
    		// With the default of 0, the adult gate shows until the user has once confirmed being
    		// 18.
    		int age = settings.getInt("age", 0);
    		
    		if (article.headingName.equals("primary")) {
    			actionBarTitle.setText("Címlap");
    		} else {
    			actionBarTitle.setText(article.headingName);
    		}
    		
    		// Gate for adult content: it hides the body and controls. iam17 pops the back stack,
    		// while iam18 stores age 18 for good and reveals the content.
    		if ((article.adultContent == 1) && (age < 18)) {
    			adult.setVisibility(View.VISIBLE);
    			buttons.setVisibility(View.GONE);
    			body.setVisibility(View.GONE);
    			ImageView iam17 = (ImageView)view.findViewById(R.id.im17);
    			ImageView iam18 = (ImageView)view.findViewById(R.id.im18);
    	
    			iam17.setOnClickListener(new OnClickListener() {
    	            public void onClick(View v) {
    	            	getSherlockActivity().getSupportFragmentManager().popBackStack();
    	            }
    	        });
    	        iam18.setOnClickListener(new OnClickListener() {
    	            public void onClick(View v) {
    	            	SharedPreferences.Editor editor = settings.edit();
    	            	editor.putInt("age", 18);
    	            	editor.commit();
    	
    	            	adult.setVisibility(View.GONE);
    	        		buttons.setVisibility(View.VISIBLE);
    	        		body.setVisibility(View.VISIBLE);
    	            }
    	        });
    		}
    		// Forces a load, because updateView is false on this path.
    		updateView(true);
        }
		return view;
	}

	/**
	 * Rebuilds everything from a fresh database read: the title, the adult gate, the prev/next
	 * handlers and the page HTML. The page is loaded only when force is true or the updateView
	 * flag is set. For example, for an article already stored, onCreateView calls this with true;
	 * a later successful update broadcast calls it with false, which refreshes the handlers but
	 * does not reload the page.
	 */
	public void updateView(boolean force) {
		View view = this.view;
		
		db = DatabaseHelper.getHelper(getSherlockActivity());
		// Read again on each call so data written by the Updater since the last call is picked up.
		final DatabaseHelper.Article article = db.new Article(articleId);
		final WebView body = (WebView)view.findViewById(R.id.article);

		if (article.headingName.equals("primary")) {
			actionBarTitle.setText("Címlap");
		} else {
			actionBarTitle.setText(article.headingName);
		}

		if ((article.adultContent == 1) && (settings.getInt("age", 0) < 18)) {
			adult.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.GONE);
			body.setVisibility(View.GONE);
			ImageView iam17 = (ImageView)view.findViewById(R.id.im17);
			ImageView iam18 = (ImageView)view.findViewById(R.id.im18);
	
			iam17.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	getSherlockActivity().getSupportFragmentManager().popBackStack();
	            }
	        });
	        iam18.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	SharedPreferences.Editor editor = settings.edit();
	            	editor.putInt("age", 18);
	            	editor.commit();
	
	            	adult.setVisibility(View.GONE);
	        		buttons.setVisibility(View.VISIBLE);
	        		body.setVisibility(View.VISIBLE);
	            }
	        });
		}

		ImageView prevArticle = (ImageView)view.findViewById(R.id.prevArticle);
		ImageView nextArticle = (ImageView)view.findViewById(R.id.nextArticle);
		
		// Ids of 0 or below mean there is no neighbour, so the button shows a toast instead of
		// navigating.
		if (article.preArticle > 0) {
            prevArticle.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                	Bundle bundle = new Bundle();
                	long article_id = article.preArticle;
            		SherlockFragment mContent = new ArticleFragment();
            		bundle.putLong("articleId", article_id);
            		mContent.setArguments(bundle);
                    FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                    th.replace(R.id.content_frame, mContent);
                    th.addToBackStack(null);
                    th.commit();
                }
            });
        } else {
        	prevArticle.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                	Toast.makeText(getSherlockActivity(),"Nincs több cikk.",Toast.LENGTH_SHORT).show();
                }
            });
        }
		if (article.postArticle > 0) {
            nextArticle.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                	Bundle bundle = new Bundle();
                	long article_id = article.postArticle;
            		SherlockFragment mContent = new ArticleFragment();
            		bundle.putLong("articleId", article_id);
            		mContent.setArguments(bundle);
                    FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                    th.replace(R.id.content_frame, mContent);
                    th.addToBackStack(null);
                    th.commit();
                }
            });
        } else {
        	nextArticle.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                	Toast.makeText(getSherlockActivity(),"Nincs újabb cikk.",Toast.LENGTH_SHORT).show();
                }
            });
        }
        
		// readAssetToString drops line breaks. If reading fails it returns whatever was read
		// before the failure, possibly an empty string.
		String html = readAssetToString("ArticleBO.html");
		String fontCss;
		if (fontSize == 0) {
			fontCss = readAssetToString("ArticleSmallFontBOCSS.css");
		} else {
			fontCss = readAssetToString("ArticleLargeFontBOCSS.css");
		}
		String dayCss;
		if (nightMode == 0) {
			dayCss = readAssetToString("ArticleDayBOCSS.css");
		} else {
			dayCss = readAssetToString("ArticleNightBOCSS.css");
		}

		// String.replace substitutes every literal occurrence with no regex handling. Null fields
		// below are mapped to "", because replace throws a NullPointerException on a null
		// replacement.
		html = html.replace("[FONTSIZE]", fontCss);
		html = html.replace("[DAYTIME]", dayCss);

		if (article.title != null) {
			html = html.replace("[TITLE]", article.title);
		} else {
			html = html.replace("[TITLE]", "");
		}
		// Each tag link carries its id and URL-encoded name in the href, which
		// shouldOverrideUrlLoading parses back. For example, tag 12 named "Sport" becomes href
		// "[TAG_12_TAGNAME_Sport]".
		if (article.tags.size() == 0) {
			html = html.replace("[LABELS]", "");
		} else {
			String tags = "";
			Iterator<Map.Entry<Integer, String>> it = article.tags.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> pairs = it.next();
				tags += "<li><a href=\"[TAG_" + pairs.getKey() + "_TAGNAME_" + Uri.encode(pairs.getValue()) + "]\">"+pairs.getValue()+"</a></li>";
			}
			html = html.replace("[LABELS]", tags);
		}
		if (article.lead != null) {
			html = html.replace("[LEAD]", article.lead);
		} else {
			html = html.replace("[LEAD]", "");
		}
		if (article.SEOlink != null) {
			html = html.replace("[COMMENT_DESKTOP_URL]", "http://portal.example" + article.SEOlink);
		} else {
			html = html.replace("[COMMENT_DESKTOP_URL]", "");
		}
		if (article.activeFromTS != null) {
			html = html.replace("[ACTIVE_FROM]", article.activeFromTS);
		} else {
			html = html.replace("[ACTIVE_FROM]", "");
		}
		if (nightMode == 1) {
			html = html.replace("[FB_COLOR_SCHEME]", "dark");
		} else {
			html = html.replace("[FB_COLOR_SCHEME]", "light");
		}
		if (article.body != null) {
			// Removes every <object> element whose content contains no further <object> or
			// </object> tag, together with that content, before the body is inserted.
			String body1 = article.body.replaceAll("<object\\b[^>]*>[^<]*(?:(?!</?object\\b)<[^<]*)*</object\\s*>", "");
			html = html.replace("[BODY]", body1);
		} else {
			html = html.replace("[BODY]", "");
		}
		if (article.activeFrom != null) {
			html = html.replace("[DATE]", article.activeFrom);
		} else {
			html = html.replace("[DATE]", "");
		}
		if (article.author != null) {
			html = html.replace("[ARTICLE_AUTHOR]", article.author);
		} else {
			html = html.replace("[ARTICLE_AUTHOR]", "");
		}
		
		// Related articles link to "[ARTICLE_<id>]", for example "[ARTICLE_345]", which the URL
		// handler turns into a new ArticleFragment.
		if (article.relatedArticles.size() > 0) {
			String relatedArticles = "";
			Iterator<Map.Entry<Long, String>> it = article.relatedArticles.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, String> pairs = it.next();
				relatedArticles += "<a href=\"[ARTICLE_" + pairs.getKey() + "]\">"+pairs.getValue()+"</a><br/>";
			}
			html = html.replace("[RELATED_ARTICLES]", relatedArticles);
		} else {
			html = html.replace("[RELATED_ARTICLES]", "");
		}
		
		body.getSettings().setJavaScriptEnabled(true);
		
		body.getSettings().setPluginState(WebSettings.PluginState.ON);
        body.setWebChromeClient(new WebChromeClient());
        
        // Replaced on each call; the handlers below capture the article and views of the latest
        // call.
        body.setWebViewClient(new WebViewClient() {

			@Override
        	public void onPageFinished(WebView view, String url) {
				progress1.setVisibility(View.GONE);
			}
			
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url){
	            Bundle bundle = new Bundle();
	            
	            try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

	            if (url.indexOf("GALLERY_[") != -1) {
	            	// The id starts 9 characters after the match, the length of "GALLERY_[", and
	            	// the last two characters of the URL are cut off.
	            	String galleryId = url.substring(url.indexOf("GALLERY_[") + 9, url.length() - 2);
	            
	            	SherlockFragment mContent = new PictureListPagerFragment();
	            	bundle.putLong("galleryId", Long.parseLong(galleryId));
	            	mContent.setArguments(bundle);
		        	
	                FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	                th.replace(R.id.content_frame, mContent);
	                th.addToBackStack(null);
	                th.commit();
	            } else if (url.indexOf("[TAG_") != -1) {
	            	// For ".../[TAG_12_TAGNAME_Sport]" the id is the text between "[TAG_" (+5) and
	            	// "_TAGNAME_", which is 12. The name starts after "_TAGNAME_" (+9) and ends
	            	// before the final "]", which gives "Sport".
	            	long tag = Long.parseLong(url.substring(url.indexOf("[TAG_")+5, url.indexOf("_TAGNAME_")));
	            	String name = url.substring(url.indexOf("_TAGNAME_")+9, url.length() - 1);
		            	
	            	SherlockFragment mContent = new MainFragment();
	            	bundle.putString("heading", "tags");
	            	bundle.putLong("tag", tag);
					bundle.putString("tagName", name);
	            	mContent.setArguments(bundle);
		        	
	                FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	                th.replace(R.id.content_frame, mContent);
	                th.addToBackStack(null);
	                th.commit();
	            } else if (url.indexOf("[ARTICLE_") != -1) {
	            	// "[ARTICLE_" is 9 characters long, so ".../[ARTICLE_345]" yields 345 once the
	            	// trailing "]" is dropped.
	            	long article_id = Long.parseLong(url.substring(url.indexOf("[ARTICLE_")+9, url.length() - 1));
	            	
	            	SherlockFragment mContent = new ArticleFragment();
	            	bundle.putLong("articleId", article_id);
	            	mContent.setArguments(bundle);
		        	 
	                 FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	                 th.replace(R.id.content_frame, mContent);
	                 th.addToBackStack(null);
	                 th.commit();
	            } else {
	            	// URLs containing "facebook" load inside this WebView; any other URL goes to
	            	// an external ACTION_VIEW activity.
	            	if (url.contains("facebook")) {
	            		view.loadUrl(url);
	            	} else {
	            		Intent i = new Intent(Intent.ACTION_VIEW);
		            	i.setData(Uri.parse(url));
		            	startActivity(i);
	            	}
	            }

	            return true;
	        }
			
		});
        
        // A back press, while the WebView's URL does not contain about:blank, re-renders the
        // article and consumes the key. Otherwise it returns false and the back press goes on as
        // usual.
        body.setOnKeyListener(new View.OnKeyListener() {
        	@Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
        		if (event.getAction() == KeyEvent.ACTION_DOWN) {
        			switch(keyCode) {
	        			case KeyEvent.KEYCODE_BACK:
		        			if (!body.getUrl().contains("about:blank")) {
		        				updateView(true);
		        				return true;
		        			}
	        			break;
        			}   
        		}
        		return false;
			}
		});

		Log.d("update?", updateView + "");
        if (updateView || force) {
	        // Gives the generated HTML an http base, so relative hrefs such as the bracketed
	        // placeholders resolve against it.
	        body.loadDataWithBaseURL("http://m.portal.example", html, "text/html", null, null);
		}
        
	}
	
	/**
	 * Every Updater broadcast hides the progress bar. Only a result of Updater.OK re-renders, and
	 * that reload still depends on the updateView flag.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int resultCode = intent.getExtras().getInt("result");
			progress1.setVisibility(View.GONE);
			if (resultCode == Updater.OK) {
				updateView(false);
			}
		}
	};
	
	/**
	 * Reads an asset by joining its lines with no separators, since readLine strips line endings.
	 * On an IOException it logs the error and returns the text read so far.
	 */
	private String readAssetToString(String file) {
		StringBuilder result=new StringBuilder();
		InputStream fIn=null;
	    InputStreamReader isr=null;  
	    BufferedReader input=null;

		try {
	    	// Get the text file
		    AssetManager assets = getSherlockActivity().getAssets();
		    fIn = assets.open(file, AssetManager.ACCESS_STREAMING);
		    isr = new InputStreamReader(fIn);
		    
		    // Read text file in StringBuilder
		    input = new BufferedReader(isr);
		    String line = "";
		    while ((line = input.readLine()) != null){
		    	result.append(line);
		    }
		    input.close();
	    } 
	    catch (IOException e) {
			e.printStackTrace();
		} 
	    return result.toString();
	}
	
	/**
	 * Toggles the favorite status of the current article on a background thread.
	 */
	void setBookmark() {
    	new toggleBookmark(getSherlockActivity()).execute(articleId);
    }
    
	/**
	 * doInBackground flips the favorite in the database and returns the new status. onPostExecute
	 * then updates the bookmarked flag and the action bar icon on the main thread and shows a
	 * toast.
	 */
	class toggleBookmark extends AsyncTask<Long, Void, Integer> 
	{
		Context ctx;
		public toggleBookmark(Context ctx) 
		{
			this.ctx = ctx;
		}

		@Override
		protected Integer doInBackground(Long ... params) 
		{
			db = DatabaseHelper.getHelper(ctx);
			return db.toggleFavorite(params[0]);
		}

		@Override
		protected void onPostExecute(Integer newstatus) 
		{
			// A status of 1 means bookmarked; any other value counts as not bookmarked.
			bookmarked = newstatus == 1;
			if (newstatus == 1) {
				actionBarBookmark.setImageResource(R.drawable.bookmark_icon);
				Toast.makeText(ctx, "Cikk elmentve", Toast.LENGTH_SHORT).show();
			} else {
				actionBarBookmark.setImageResource(R.drawable.bookmark_light_icon);
				Toast.makeText(ctx, "Cikk törölve az elmentettek közül", Toast.LENGTH_SHORT).show();
			}
		}
	}
    
	private void shareIt(String URL, String title) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://portal.example" + URL);
		startActivity(Intent.createChooser(sharingIntent, "Megosztás"));
	}
	 
}
