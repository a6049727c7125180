package com.obvovel.adsystem;

import android.support.annotation.Keep;

@Keep
public class Parameters
{
	/**
	 * Numeric order matters: a higher value means more verbose logging.
	 */
	public enum ELogLevels
	{
		NONE(0),
		BASIC(1),
		DETAILED(2),
		ALL(3);

		private final int value;
		ELogLevels(int value) { this.value = value; }
		public int asInt() { return value; }
	}


	/**
	 * The int values are provider IDs used by Provider.Register, Provider.Build and the EKey bit
	 * layout; they must stay below 32 because BuildAll only probes IDs 0 to 31.
	 */
	public enum EProviders
	{
		/**
		 * Never registered by RegisterDefault, so ID 0 builds a provider only if registered by
		 * hand.
		 */
		UNKNOWN(0),	// special

		// providers
		ADCOLONY(1),
		ADDUPLEX(2),
		ADMOB(3),
		ADWORDS(4),
		AMAZON(5),
		CHARTBOOST(6),
		FLURRY(7),
		IAD(8),
		INMOBI(9),
		MILLENNIAL(10),
		OBVOVEL(11),
		SPONSORPAY(12),
		TAPJOY(13),
		TUNE(14);

		private final int value;
		EProviders(int value) { this.value = value; }
		public int asInt() { return value; }
	}

	/**
	 * Each module is one bit so a provider's flags value can hold several; Build requires every
	 * requested bit to be set.
	 */
	public static class EModule
	{
		public static final int NONE = 0;

		public static final int ADVERTISERS = 1 << 0;
		public static final int BANNERS = 1 << 1;
		public static final int COMMUNICATOR = 1 << 2;
		public static final int DLC = 1 << 3;
		public static final int EVENTS = 1 << 4;
		public static final int FRIENDS = 1 << 5;
		public static final int INTERSTITIALS = 1 << 6;
		public static final int OBVOVEL_INTERSTITIAL = 1 << 7;
		public static final int OBVOVEL_OFFERWALL = 1 << 8;
		public static final int OFFERS = 1 << 9;
		public static final int OFFERWALLS = 1 << 10;
		public static final int POINTS = 1 << 11;
		public static final int SAVES = 1 << 12;
		public static final int VIDEO = 1 << 13;
		/**
		 * All bits set, so any flags value with all bits also matches.
		 */
		public static final int ANY = -1;
	}

	/**
	 * Provider keys are (provider ID << 8) | index; index 0 is the flags key that Provider.Build
	 * reads with providerID<<8. Example: ADMOB_FLAGS = 3<<8 = 768 and ADMOB_AD_UNIT_ID = 769.
	 * Non-provider keys set bit 16 or above so they cannot collide with provider keys.
	 */
	public static class EKey
	{
		/**
		 * 2<<16 = 131072, outside both the provider range and the (1<<16) module range.
		 */
		public static final int ADSYSTEM_LOG_LEVEL			= (2<<16);


		// Communicator
		//

		public static final int COMMUNICATOR_APP_ID					= (1<<16) | (2<<8) | 0;
		/**
		 * Module keys are (1<<16) | (group << 8) | index; for example this is 65536 + 512 + 1 =
		 * 66049.
		 */
		public static final int COMMUNICATOR_SECRET_KEY				= (1<<16) | (2<<8) | 1;
		public static final int COMMUNICATOR_LANGUAGE				= (1<<16) | (2<<8) | 2;
		public static final int COMMUNICATOR_RETRY_COUNT			= (1<<16) | (2<<8) | 3;


		// DLCManager
		//

		public static final int DLC_MIN_VERSION		= (1<<16) | (3<<8) | 0;	// minimum version of DLC
		public static final int DLC_MAX_VERSION		= (1<<16) | (3<<8) | 1;	// maximum version of DLC
		public static final int DLC_FILES_PATH		= (1<<16) | (3<<8) | 2;	// path to DLC files


		// ObvoVel Interstitials
		//

		public static final int NORDCURRENTINTERSTITIALS_LANGUAGES	= (1<<16) | (7<<8) | 0;


		// ObvoVel Offerwall
		//

		public static final int NORDCURRENTOFFERWALL_MARKET_ID	= (1<<16) | (8<<8) | 0;


		// ADCOLONY
		//

		/** Developer's ADCOLONY_APP_ID at provider */
		public static final int ADCOLONY_APP_ID				= (EProviders.ADCOLONY.asInt() << 8) | 1;
		
		/** Developer's ADCOLONY_VIDEO_ZONE_ID at provider */
		public static final int ADCOLONY_VIDEO_ZONE_ID		= (EProviders.ADCOLONY.asInt() << 8) | 2;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int ADCOLONY_FLAGS				= EProviders.ADCOLONY.asInt()<<8;


		// ADDUPLEX
		//

		/** Developer's ADDUPLEX_APP_ID at provider */
		public static final int ADDUPLEX_APP_ID				= (EProviders.ADDUPLEX.asInt() << 8) | 1;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int ADDUPLEX_FLAGS				= EProviders.ADDUPLEX.asInt()<<8;


		// ADMOB
		//

		/** Developer's ADMOB_AD_UNIT_ID at provider */
		public static final int ADMOB_AD_UNIT_ID			= (EProviders.ADMOB.asInt() << 8) | 1;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int ADMOB_FLAGS					= EProviders.ADMOB.asInt()<<8;


		// ADWORDS
		//

		/** Developer's ADWORDS_CONVERSION_ID at provider */
		public static final int ADWORDS_CONVERSION_ID		= (EProviders.ADWORDS.asInt() << 8) | 1;
		
		/** Developer's ADWORDS_LABEL at provider */
		public static final int ADWORDS_LABEL				= (EProviders.ADWORDS.asInt() << 8) | 2;
		
		/** Developer's ADWORDS_VALUE at provider */
		public static final int ADWORDS_VALUE				= (EProviders.ADWORDS.asInt() << 8) | 3;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int ADWORDS_FLAGS				= EProviders.ADWORDS.asInt()<<8;


		// AMAZON
		//

		/** Developer's AMAZON_APP_KEY at provider */
		public static final int AMAZON_APP_KEY				= (EProviders.AMAZON.asInt() << 8) | 1;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int AMAZON_FLAGS				= EProviders.AMAZON.asInt()<<8;


		// CHARTBOOST
		//

		/** Developer's CHARTBOOST_ID at provider */
		public static final int CHARTBOOST_ID				= (EProviders.CHARTBOOST.asInt() << 8) | 1;
		
		/** Developer's CHARTBOOST_SIGNATURE at provider */
		public static final int CHARTBOOST_SIGNATURE		= (EProviders.CHARTBOOST.asInt() << 8) | 2;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int CHARTBOOST_FLAGS			= EProviders.CHARTBOOST.asInt()<<8;


		// FLURRY
		//

		/** Developer's FLURRY_APP_ID at provider */
		public static final int FLURRY_APP_ID				= (EProviders.FLURRY.asInt() << 8) | 1;
		
		/** Developer's FLURRY_API_KEY at provider */
		public static final int FLURRY_API_KEY				= (EProviders.FLURRY.asInt() << 8) | 2;
		
		/** Developer's FLURRY_AD_SPACE at provider */
		public static final int FLURRY_AD_SPACE				= (EProviders.FLURRY.asInt() << 8) | 3;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int FLURRY_FLAGS				= EProviders.FLURRY.asInt()<<8;


		// IAD
		//

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int IAD_FLAGS					= EProviders.IAD.asInt()<<8;


		// INMOBI
		//

		/** Developer's INMOBI_APP_ID at provider */
		public static final int INMOBI_APP_ID				= (EProviders.INMOBI.asInt() << 8) | 1;
		
		/** Developer's INMOBI_PLACEMENT_ID at provider */
		public static final int INMOBI_PLACEMENT_ID			= (EProviders.INMOBI.asInt() << 8) | 2;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int INMOBI_FLAGS				= EProviders.INMOBI.asInt()<<8;


		// MILLENNIAL
		//

		/** Developer's MILLENNIAL_APP_ID at provider */
		public static final int MILLENNIAL_APP_ID			= (EProviders.MILLENNIAL.asInt() << 8) | 1;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int MILLENNIAL_FLAGS			= EProviders.MILLENNIAL.asInt()<<8;


		// OBVOVEL
		//

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int OBVOVEL_FLAGS					= EProviders.OBVOVEL.asInt()<<8;


		// SPONSORPAY
		//

		/** Developer's SPONSORPAY_APP_ID at provider */
		public static final int SPONSORPAY_APP_ID			= (EProviders.SPONSORPAY.asInt() << 8) | 1;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int SPONSORPAY_FLAGS			= EProviders.SPONSORPAY.asInt()<<8;


		// TAPJOY
		//

		/** Developer's TAPJOY_SDK_KEY at provider */
		public static final int TAPJOY_SDK_KEY				= (EProviders.TAPJOY.asInt() << 8) | 1;
		
		/** Tapjoy interstitial name */
		public static final int TAPJOY_INTERSTITIAL_NAME	= (EProviders.TAPJOY.asInt() << 8) | 2;
		
		/** Tapjoy offerwall name */
		public static final int TAPJOY_OFFERWALL_NAME		= (EProviders.TAPJOY.asInt() << 8) | 3;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int TAPJOY_FLAGS				= EProviders.TAPJOY.asInt()<<8;


		// TUNE
		//

		/** Developer's TUNE_ADVERTISER_ID at provider */
		public static final int TUNE_ADVERTISER_ID			= (EProviders.TUNE.asInt() << 8) | 1;
		
		/** Developer's TUNE_CONVERSION_KEY at provider */
		public static final int TUNE_CONVERSION_KEY			= (EProviders.TUNE.asInt() << 8) | 2;

		/** Developer's TUNE_PACKAGE_NAME at provider */
		public static final int TUNE_PACKAGE_NAME			= (EProviders.TUNE.asInt() << 8) | 3;

		/** Service parameter: flags holding which modules should be supported by this provider */
		public static final int TUNE_FLAGS					= EProviders.TUNE.asInt()<<8;

		/**
		 * Same value as TUNE_CONVERSION_KEY, so either name reads the same parameter.
		 */
		@Deprecated
		public static final int TUNE_CONVERSATION_KEY		= TUNE_CONVERSION_KEY;
	}
}
