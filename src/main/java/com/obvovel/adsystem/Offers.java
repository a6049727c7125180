/*
 * Turns offer data from the ad system into listener callbacks for the current offer, the next
 * scheduled offer, or the end of the previous offer. Refresh handles live data, while
 * RefreshFromCache handles stored data and reduces the remaining times by the minutes elapsed
 * since it was saved. lastOfferType carries the previous offer type between calls, so an expiry is
 * reported only after an active offer disappears. Each callback is posted through the ad system's
 * callback path.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

@Keep
public class Offers extends Module
{
  /**
   * Offer type codes compared with the OfferID field, where 0 means no offer; the deprecated
   * constant has the same value.
   */
  @SuppressWarnings("WeakerAccess")
  public static final int OFFER_HALF_OF_GAME_COST = 1;
  /**@deprecated in favor of {@link #OFFER_HALF_OF_GAME_COST}**/
  @Deprecated
  public static final int OFFER_HALf_OF_GAME_COST = 1;

  public static final int OFFER_RESERVED = 2;
  public static final int OFFER_BUY_FOR_HALF_PRICE = 3;
  public static final int OFFER_SPECIAL_GAME = 4;
  public static final int OFFER_COLLECTORS_EDITION_SALE = 8;
  public static final int OFFER_COLLECTORS_EDITION_UPGRADE_SALE = 9;
  public static final int OFFER_FULL_GAME_SALE = 10;
  public static final int OFFER_AMAZON_COLLECTORS_EDITION_UPGRADE_SALE = 11;
  public static final int OFFER_AMAZON_COLLECTORS_EDITION_SALE = 12;
  public static final int OFFER_AMAZON_POINTS_FOR_FREE = 6;
  public static final int OFFER_AMAZON_FULL_GAME_SALE = 5;
  public static final int OFFER_AMAZON_CE_UPGRADE_FOR_FREE = 7;

  @Nullable final IOffers listener;
  /**
   * Type of the last offer reported or restored, 0 when there was none.
   */
  private int lastOfferType = 0;

  @Keep
  public interface IOffers
  {
    void OnOffersUpdate(int offerId, int offerType, int offerTime, @NonNull String offerData);
    void OnOffersUpdateNext(int nextOfferType, int nextOfferTime);
    void OnOffersExpired();
  }

  @Keep
  public Offers(@NonNull Communicator communicator, @Nullable IOffers listener)
  {
    super(communicator, "Offers");
    this.listener = listener;
    PostInit();
  }

  @Override
  protected void Refresh(int refreshId, @NonNull final JSONObject json)
  {
    final int id = Utils.OptIntFormJson(json, "OfferUID", 0);
    final int type = Utils.OptIntFormJson(json, "OfferID", 0);
    final int time = Utils.OptIntFormJson(json, "OfferTime", 0);
    final int nextOfferType = Utils.OptIntFormJson(json, "NextOfferID", 0);
    final int nextOfferStart = Utils.OptIntFormJson(json, "NextOfferTime", 0);
    if (type != 0)
      {
        GetAdSystem().AddCallback(new Runnable() { @Override public void run()
        {
          if (listener != null) listener.OnOffersUpdate(id, type, time, json.optString("OfferData"));
        }});
      }
    else if (lastOfferType != 0)
      {
        GetAdSystem().AddCallback(new Runnable() { @Override public void run()
        {
          if (listener != null) listener.OnOffersExpired();
        }});
      }
    if (nextOfferType != 0)
      {
        GetAdSystem().AddCallback(new Runnable(){@Override public void run()
        {
          if (listener != null) listener.OnOffersUpdateNext(nextOfferType, nextOfferStart);
        }});
      }
    lastOfferType = type;
  }

  @Override
  protected void RefreshFromCache(@NonNull final JSONObject data, long savedTime, long savedUptime)
  {
    final int id = Utils.OptIntFormJson(data, "OfferUID", 0);
    final int type = Utils.OptIntFormJson(data, "OfferID", 0);
    final int time = Utils.OptIntFormJson(data, "OfferTime", 0);
    final int nextOfferType = Utils.OptIntFormJson(data, "NextOfferID", 0);
    final int nextOfferStart = Utils.OptIntFormJson(data, "NextOfferTime", 0);
    final long timestamp = System.currentTimeMillis();
    final int stampDiff = (int)((timestamp - savedTime) / 60000L);
    if (type != 0)
      {
        final int timeLeft = time - stampDiff;
        if (timeLeft > 0)
          {
            lastOfferType = type;
            GetAdSystem().AddCallback(new Runnable() { @Override public void run()
            {
              if (listener != null) listener.OnOffersUpdate(id, type, timeLeft, data.optString("OfferData"));
            }});
          }
        else
          {
            lastOfferType = 0;
          }
      }
    if (nextOfferType != 0)
      {
        // The next offer is reported only if its start is still ahead after the elapsed minutes
        // are subtracted.
        final int offerStart = nextOfferStart - stampDiff;
        if (offerStart > 0)
          {
            GetAdSystem().AddCallback(new Runnable(){@Override public void run()
            {
              if (listener != null) listener.OnOffersUpdateNext(nextOfferType, offerStart);
            }});
          }
      }
  }
}
