/*
 * Plain value object for one product: the constructor fixes its identity, link to the next
 * product, owning product and display data, which are read back only through getters. The public
 * info, price and size fields are filled in after construction and can change at any time.
 */
package com.ralvavan.playeranime;

/**
 * A product shown in the player's selection panel, with the product offered after it.
 */
public class ProductInfo2
{
	private String productId;
	private String nextProductId;
	private String mainProduct;
	private String title;
	private String author;
	private String coverUrl;
	private float rating;
	private int pageCount;

	/**
	 * Starts as an empty string rather than null, so code that reads it before it is assigned can
	 * use it without a null check.
	 */
	public String info = "";
	public String price = "";
	/** In bytes. */
	public long size = 0;

	/**
	 * @param mainProduct the product this one belongs to; the panel closes itself without one
	 */
	public ProductInfo2(String productId, String nextProductId, String mainProduct, String title, String author,
			String coverUrl, float rating, int pageCount)
	{
		this.productId = productId;
		this.nextProductId = nextProductId;
		this.mainProduct = mainProduct;
		this.title = title;
		this.author = author;
		this.coverUrl = coverUrl;
		this.rating = rating;
		this.pageCount = pageCount;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getNextProductId()
	{
		return nextProductId;
	}

	public String getMainProduct()
	{
		return mainProduct;
	}

	public String getTitle()
	{
		return title;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getCoverUrl()
	{
		return coverUrl;
	}

	public float getRating()
	{
		return rating;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public String toString()
	{
		// Shows only the id and title, enough to tell products apart in logs.
		return "ProductInfo2 " + productId + " " + title;
	}
}
