/*
 * Shows a shop's catalogue in one layout as a category grid, a product grid and a product detail
 * panel, switched by visibility. loadItems reads which grid is visible to decide whether to fetch
 * categories, search results or a category's products, so each handler sets visibility first and
 * then calls it. Product lists arrive in pages, and a page shorter than 20 counts as the last.
 * pageNumber, lastPage and awaitingResults carry paging state between loadItems, its callbacks and
 * onScroll. Selecting a product fills the detail panel through showProductDetail, and the hosting
 * Context is cast to Activity throughout.
 */
package co.branotec.module.keeate_product;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.module.keeate_product.data.ApiError;
import co.branotec.module.keeate_product.data.Category;
import co.branotec.module.keeate_product.data.Product;
import co.branotec.module.keeate_product.slider.ImageSliderAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import app.common.util.FormLauncher;
import app.common.util.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class KeeateProductView extends RelativeLayout implements AbsListView.OnScrollListener {

	private Context						context;
	private GridView					categoryGrid;
	private GridView					productGrid;
	private CategoryGridAdapter			categoryAdapter;
	private ProductGridAdapter			productAdapter;
	private List<Category>				categories;
	private Category					selectedCategory;
	private List<Product>				products;
	private Product						selectedProduct;
	private CardView					backButton;
	private CardView					detailBackButton;
	private LinearLayout				detailView;
	private TextView					nameLabel;
	private TextView					priceLabel;
	private TextView					normalPriceLabel;
	private TextView					productCodeLabel;
	private ContentWebView				detailWebView;
	private SliderView imageSlider;


	protected boolean					loading     = false;
	/**
	 * True from the start of a product request until its results are added, and onScroll will not
	 * fetch while it is set. It starts true, so scrolling cannot page before a first product load
	 * succeeds.
	 */
	private boolean						awaitingResults = true;
	/**
	 * Set when a page returns fewer than 20 items, and it stops onScroll from asking for more.
	 */
	private boolean						lastPage = false;
	/**
	 * Zero-based page requested next, and it advances only after a full page of 20 arrives.
	 */
	private int							pageNumber = 0;
	private boolean						searching = false;
	private SearchView					searchView;
	private RelativeLayout				slideshowView;
	private int							columnCount = 2;
	private String						shopId = "";

	protected KProgressHUD progressHud;

	/**
	 * The current campaign's orientation chooses the landscape or portrait layout. setupViews
	 * needs the inflated children, and loadItems needs the grid visibility that setupViews sets,
	 * so the order matters. The first loadItems fetches categories because only the category grid
	 * starts visible.
	 */
	public KeeateProductView(Context context,String shopId, int columnCount) {
		super(context);
		this.context = context;
		this.categories = new ArrayList<>();
		this.products = new ArrayList<>();
		this.columnCount = columnCount;
		this.shopId = shopId;

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
			RelativeLayout.inflate(getContext(), R.layout.view_keeate_product, this);
		} else {
			RelativeLayout.inflate(getContext(), R.layout.view_keeate_product_portrait, this);
		}
		setupViews();
		loadItems();
	}

	/**
	 * Retry calls loadItems again, which fetches for whichever grid is visible at the moment of
	 * the tap.
	 */
	private void showErrorDialog(String message) {

		new AlertDialog.Builder(context)
				.setTitle("Warning")
				.setMessage(message)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadItems();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void setupViews() {

		// Tapping the view re-enters immersive full screen, and the same flag set is applied again
		// in each handler below and in setLoading.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});

		searchView = findViewById(R.id.searchView);

		categoryGrid = findViewById(R.id.gridView);
		productGrid = findViewById(R.id.productGridView);

		categoryGrid.setNumColumns(columnCount);
		productGrid.setNumColumns(columnCount);

		categoryGrid.setVisibility(View.VISIBLE);
		productGrid.setVisibility(View.GONE);

		categoryAdapter = new CategoryGridAdapter(context);
		productAdapter = new ProductGridAdapter(context);

		backButton = findViewById(R.id.cardViewBackButton);
		backButton.setVisibility(View.GONE);

		detailBackButton = findViewById(R.id.cardViewBackButtonFromDetail);
		detailView = findViewById(R.id.viewDetail);
		detailView.setVisibility(View.GONE);

		nameLabel = findViewById(R.id.lblName);
		priceLabel = findViewById(R.id.lblPrice);
		normalPriceLabel = findViewById(R.id.lblNormalPrice);
		productCodeLabel = findViewById(R.id.lblProductCode);
		detailWebView = findViewById(R.id.webViewDetail);
		imageSlider = findViewById(R.id.sliderLayout);
		slideshowView = findViewById(R.id.viewSlideshow);

		// In portrait the slideshow keeps a 3:2 shape: a 1080 px wide screen gives a 720 px tall
		// slideshow.
		if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT) {
			int screenWidth = ScreenUtils.getScreenWidth(context);
			slideshowView.getLayoutParams().height = (int)(screenWidth/1.5f);
		}

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				handleBackPress();

			}
		});

		// Clearing selectedProduct before showProductDetail makes it take its empty branch, which
		// blanks the labels and the web view and stops the slider.
		detailBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				selectedProduct = null;
				detailView.setVisibility(View.GONE);
				showProductDetail();
			}
		});

		searchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setIconified(false);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {

				((Activity) context).getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

				Log.i("TAG_DEBUG_SEARCH", "QUERY: " + s);

				// A search drops any category selection, so a later tap on any category counts as
				// a change and reloads. Paging is reset and the list emptied before loadItems,
				// which then sees the product grid visible and searching set.
				selectedCategory = null;

				categoryGrid.setVisibility(View.GONE);
				productGrid.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);

				try {
					FormLauncher.hideKeyboard(context);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				searching = true;

				pageNumber = 0;
				lastPage = false;
				products.clear();

				loadItems();

				return false;
			}
		});

		categoryGrid.setAdapter(categoryAdapter);
		productGrid.setAdapter(productAdapter);

		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				((Activity) context).getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

				categoryGrid.setVisibility(View.GONE);
				searchView.clearFocus();
				productGrid.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);

				try {
					FormLauncher.hideKeyboard(context);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Tapping the category already shown keeps the loaded products and page number.
				// Only a different category, or a first selection, resets paging and fetches page
				// 0.
				if (selectedCategory == null || selectedCategory.id != categories.get(i).id) {
					selectedCategory = categories.get(i);

					pageNumber = 0;
					lastPage = false;
					products.clear();

					loadItems();
				}
			}
		});

		productGrid.setOnScrollListener(this);

		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				Log.i("TAG_DEBUG_SELECT_ITEM", "PRODUCT SELECTED ITEM");

				((Activity) context).getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

				searchView.clearFocus();

				// The grid position indexes products directly, since the product adapter reads the
				// same list.
				selectedProduct = products.get(i);

				detailView.setVisibility(View.VISIBLE);
				showProductDetail();
			}
		});
	}

	/**
	 * Acts only when the product grid is showing: it returns to the category grid and, after a
	 * search, clears the query and paging state. The product list is not cleared here, so the next
	 * category tap resets it unless it is the same category.
	 */
	private void handleBackPress() {
		((Activity) context).getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		if (productGrid.getVisibility() == View.VISIBLE) {
			productGrid.setVisibility(View.GONE);
			categoryGrid.setVisibility(View.VISIBLE);

			backButton.setVisibility(View.GONE);

			if (searching) {
				searchView.setQuery("", false);
				searching = false;
				lastPage = false;
				pageNumber = 0;
			}

			try {
				FormLauncher.hideKeyboard(context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (categoryGrid.getVisibility() == View.VISIBLE) {
		}
	}

	/**
	 * Fills the detail panel from selectedProduct, or clears it when that is null. price and the
	 * chosen promotion price must parse as doubles, and gallery must be non-null, or this throws.
	 */
	private void showProductDetail() {
		if (selectedProduct != null) {
			nameLabel.setText(selectedProduct.name);
			productCodeLabel.setText(String.format("%s: %s", context.getString(R.string.product_code), selectedProduct.code));
			// A product without a promotion price sells at its normal price. Both must be numeric
			// strings, since parseDouble throws otherwise. A zero promotion price shows "-" and
			// hides the normal price.
			String pricePromotion = TextUtils.isEmpty(selectedProduct.pricePromotion) ? selectedProduct.price : selectedProduct.pricePromotion;
			if(Double.parseDouble(pricePromotion)==0) {
				priceLabel.setText(String.format("%s: -", context.getString(R.string.price_label)));
				normalPriceLabel.setVisibility(GONE);
			}else {
				// For price 1500 and promotion 1200 this shows 1,200.00 and a struck-through
				// (1,500.00). The pattern always keeps two decimals but no leading zero, so 0.5
				// prints as .50.
				DecimalFormat formatter = new DecimalFormat("###,###,###.00");
				priceLabel.setText(String.format("%s: %s", context.getString(R.string.price_label), formatter.format(Double.parseDouble(pricePromotion))));

				// Compares the strings, not the numbers. With no promotion both are the same
				// string and the normal price hides, but 1500 against 1500.0 would still show it.
				if (pricePromotion.equals(selectedProduct.price)) {
					normalPriceLabel.setVisibility(GONE);
				} else {
					normalPriceLabel.setVisibility(View.VISIBLE);
				}
				normalPriceLabel.setText(String.format("(%s)", formatter.format(Double.parseDouble(selectedProduct.price))));
				// OR-ing keeps the label's other paint flags while adding the strike-through.
				normalPriceLabel.setPaintFlags(normalPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// The label always holds "Code: ", so the code itself decides whether it shows.
			if (TextUtils.isEmpty(selectedProduct.code)) {
				productCodeLabel.setVisibility(GONE);
			} else {
				productCodeLabel.setVisibility(View.VISIBLE);
			}
			WebSettings set = detailWebView.getSettings();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width;
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			}
			else {
				width = display.getWidth();  // deprecated
			}

			// selectedProduct.detail goes into the body unchanged, so its own tags render inside
			// this styled page.
			String html =   "<html>"+
					" <head>"+
					" <style ='text/css'> " +
					"@font-face { " +
					"font-family: 'CustomFont'; " +
					"font-weight: normal; " +
					"font-style: normal; " +
					" ); " +
					"} "+
					"@font-face { " +
					"font-family: 'CustomFont'; " +
					"font-weight: bold; " +
					"font-style: normal; " +
					"); " +
					"} "+
					"body {" +
					"margin: 0px; " +
					"font-family: 'CustomFont'; " +
					"padding-top: 10px; " +
					"line-height: 1.5em; " +
					"font-size: 0.9em;" +
					"} " +
					"a, a:hover, a:active { " +
					"color: #1E90FF; " +
					"text-decoration: underline;" +
					"} " +
					"</style>" +
					"</head>"+
					"<body>" +
					selectedProduct.detail+
					"</body>" +
					"</html>";
			detailWebView.setBackgroundColor(Color.TRANSPARENT);
			// The asset base URL lets relative references in the page resolve against the app's
			// bundled assets.
			detailWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

			// A new adapter is built on every call, so the slider shows only this product's
			// gallery.
			ImageSliderAdapter adapter = new ImageSliderAdapter(context);
			imageSlider.setSliderAdapter(adapter);
			imageSlider.setIndicatorAnimation(IndicatorAnimationType.WORM);
			imageSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
			imageSlider.setAutoCycleDirection(2);
			imageSlider.setIndicatorSelectedColor(Color.WHITE);
			imageSlider.setIndicatorUnselectedColor(Color.GRAY);
			imageSlider.setScrollTimeInSec(3);
			imageSlider.setAutoCycle(true);
			imageSlider.startAutoCycle();
			adapter.setItems(selectedProduct.gallery);
			// With one image or none there is nothing to cycle, so the auto-cycling started above
			// is stopped again.
			if (selectedProduct.gallery.size() <= 1) {
				imageSlider.stopAutoCycle();
			}
		} else {
			nameLabel.setText("");
			productCodeLabel.setText(String.format("%s: %s", context.getString(R.string.product_code), "-"));
			priceLabel.setText(String.format("%s: -", context.getString(R.string.price_label)));
			normalPriceLabel.setVisibility(GONE);
			productCodeLabel.setVisibility(GONE);

			// Loading an empty page replaces the previous product's description.
			detailWebView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
			imageSlider.stopAutoCycle();
		}
	}

	/**
	 * If the category grid is visible it fetches categories. If the product grid is visible it
	 * fetches the next product page, by search query or by selected category. If neither is
	 * visible it does nothing. Results are appended, so callers that want a fresh list clear it
	 * and reset pageNumber first.
	 */
	public void loadItems() {

		if (categoryGrid.getVisibility() == View.VISIBLE) {

			setLoading(true);

			Category.fetchCategories(context, shopId, "BRANOTEC", new Category.CategoryCallback() {
				@Override
				public void onResult(List<Category> result, ApiError error) {

					setLoading(false);

					if (error == null) {
						categories.addAll(result);
						categoryAdapter.notifyDataSetChanged();

						try {
							FormLauncher.hideKeyboard(context);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					} else {
						Log.i("TAG_DEBUG_KEEATE", error.message);
						showErrorDialog(error.message);
					}
				}
			});

		} else if (productGrid.getVisibility() == View.VISIBLE) {

			// Set before the request so onScroll cannot start a second fetch while this one is in
			// flight.
			awaitingResults = true;

			// The endpoint is chosen from searching at request time, and the query text is read
			// from the search view at that same moment.
			boolean isSearching = searching;

			setLoading(true);

			if (isSearching) {

				Product.searchProducts(context, shopId, searchView.getQuery().toString(), pageNumber, "BranoTec", new Product.ProductCallback() {
					@Override
					public void onResult(List<Product> result, ApiError error) {

						setLoading(false);

						if (error == null) {

							// A page shorter than 20 ends paging. With 45 matches, pages 0 and 1
							// return 20 each and move pageNumber to 2. Page 2 returns 5 and sets
							// lastPage, leaving pageNumber at 2.
							if (result.size() < 20) {
								lastPage = true;
							} else {
								lastPage = false;
								pageNumber++;
							}

							products.addAll(result);
							productAdapter.notifyDataSetChanged();
							awaitingResults = false;

							try {
								FormLauncher.hideKeyboard(context);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						} else {
							showErrorDialog(error.message);
						}
					}
				});

			} else {

				// Relies on selectedCategory being set, which the category tap does before showing
				// this grid.
				String categoryUuid = selectedCategory.uuid;

				Product.fetchProducts(context, shopId, categoryUuid, pageNumber, "BranoTec", new Product.ProductCallback() {
					@Override
					public void onResult(List<Product> result, ApiError error) {

						setLoading(false);

						if (error == null) {

							if (result.size() < 20) {
								lastPage = true;
							} else {
								lastPage = false;
								pageNumber++;
							}

							products.addAll(result);
							productAdapter.notifyDataSetChanged();
							awaitingResults = false;

							try {
								FormLauncher.hideKeyboard(context);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						} else {
							showErrorDialog(error.message);
						}
					}
				});
			}
		}
	}

	/**
	 * Creates the progress HUD on first use and reuses it afterwards. Show and dismiss are skipped
	 * when the HUD is already in that state, and any exception from them is only printed.
	 */
	public void setLoading(boolean loading) {

		if (progressHud == null) {
			KProgressHUD progressHud = KProgressHUD.create(context);
			progressHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
			progressHud.setLabel(context.getString(R.string.loading));
			progressHud.setDetailsLabel(context.getString(R.string.wait_a_sec));
			progressHud.setCancellable(true);
			progressHud.setAnimationSpeed(2);
			progressHud.setDimAmount(0.5f);
			this.progressHud = progressHud;
		}

		try {
			if (loading) {
				if (!progressHud.isShowing()) {
					progressHud.show();
				}
			} else {
				if (progressHud.isShowing()) {
					progressHud.dismiss();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		((Activity) context).getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int state) {

	}

	/**
	 * Loads the next page when the last visible row reaches the end of the list. With 20 items,
	 * first visible 14 and 6 visible, 14 + 6 = 20 equals totalItems, so a fetch starts unless the
	 * last page is in or a request is pending. A sum of 0 means nothing is laid out yet.
	 */
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItems) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;

		if (lastVisibleItem != 0 && !lastPage) {

			if (lastVisibleItem == totalItems && !awaitingResults) {
				if (!loading) {
					loadItems();
				}
			}
		}
	}

	/**
	 * Binds products as image tiles. It holds no list of its own and reads the outer products
	 * field on every call.
	 */
	private class ProductGridAdapter extends BaseAdapter {

		private Typeface 					typeface;
		private LayoutInflater              inflater;
		private ImageLoader 				imageLoader;

		public ProductGridAdapter(Context context) {
			super();

			imageLoader = MyApplication.getInstance().getImageLoader();
			inflater = LayoutInflater.from(context);
			// Assigns the outer products field, so the adapter must be created before anything is
			// added to that list, as setupViews does.
			products = new ArrayList<>();
		}

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Product getItem(int i) {
			return products.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ProductViewHolder holder;
			// Lookups and sizing happen only when a new tile is inflated. A recycled view brings
			// its holder and image height back through the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.keeate_product_element_item_grid, viewGroup, false);
				holder = new ProductViewHolder();

				holder.image = view.findViewById(R.id.imgItem);
				holder.label = view.findViewById(R.id.lblItem);
				holder.progressBar = view.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(GONE);
				holder.label.setTypeface(typeface);

				int screenWidth = ScreenUtils.getScreenWidth(getContext());
				// Tile image height follows the column width: a 1080 px screen with 2 columns
				// gives 540 - 20 = 520 and a height of 520 / 1.5 = 346 px.
				float itemWidth = (screenWidth/(float)columnCount) - (columnCount*10);


				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				params.height = (int)(itemWidth/1.5f);
				holder.image.setLayoutParams(params);
				view.setTag(holder);

			} else {
				holder = (ProductViewHolder)view.getTag();
			}

			Product product = getItem(i);

			// fitImage 1 shows the whole image inside the tile, and any other value crops it to
			// fill the tile.
			if (product.fitImage == 1) {
				holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			holder.label.setText(product.name);
			holder.label.setTextColor(Color.BLACK);
			if (product.image != null)
				holder.image.setImageUrl(product.image.mediumUrl, imageLoader);

			return view;
		}

		private class ProductViewHolder {
			NetworkImageView image;
			TextView label;
			ProgressBar progressBar;
		}
	}

	/**
	 * Builds the same tiles as the product adapter, bound to the outer categories list.
	 */
	private class CategoryGridAdapter extends BaseAdapter {

		private Typeface typeface;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		public CategoryGridAdapter(Context context) {
			super();

			imageLoader = MyApplication.getInstance().getImageLoader();
			inflater = LayoutInflater.from(context);
			// Replaces the outer categories list with an empty one, so it must be built before any
			// categories arrive.
			categories = new ArrayList<>();
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Category getItem(int i) {
			return categories.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			CategoryViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.keeate_product_element_item_grid, viewGroup, false);
				holder = new CategoryViewHolder();

				holder.image = view.findViewById(R.id.imgItem);
				holder.label = view.findViewById(R.id.lblItem);
				holder.progressBar = view.findViewById(R.id.progressBar);
				holder.label.setTypeface(typeface);

				int screenWidth = ScreenUtils.getScreenWidth(getContext());
				float itemWidth = (screenWidth/(float)columnCount) - (columnCount*10);

				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				params.height = (int)(itemWidth/1.5f);
				holder.image.setLayoutParams(params);
				view.setTag(holder);

			} else {
				holder = (CategoryViewHolder)view.getTag();
			}

			Category category = getItem(i);

			if (category.fitImage == 1) {
				holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			holder.label.setText(category.name);
			holder.label.setTextColor(Color.BLACK);
			// The progress bar is hidden on every bind here, while the product adapter hides it
			// only when inflating.
			holder.progressBar.setVisibility(GONE);
			if (category.image != null)
				holder.image.setImageUrl(category.image.mediumUrl, imageLoader);

			return view;
		}

		private class CategoryViewHolder {
			NetworkImageView image;
			TextView label;
			ProgressBar progressBar;
		}
	}
}
