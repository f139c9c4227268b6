/*
 * Wraps an ALMLClient license request for this app. bind connects to the market app service.
 * requestLicense then asks that service to authorize this package, passing the cache time and the
 * package name as seed. The asynchronous callback stores the result code, the membership status
 * and a message for the user. A successful reply counts only if checkLicense can decrypt the
 * returned license with the embedded RSA public key and finds that it equals the create time
 * followed by the seed. Callers call requestLicense, wait until isResponsed turns true, read the
 * getters and then call unbind; each step also appends a line to the log that getLog returns.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.widget.Toast;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AlmlLicense {

	/**
	 * ライセンスキャッシュ有効秒数
	 */
	private static final int CACHE_SEC = 86400;

	

	/** 公開鍵 */
	private static final String PUBLIC_KEY_STR = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQWR47cbmIRV3jn6dYVtTSvMf5Et4NuqsbrcIAFw1iAZW7H9Q4oyRy1PxU+AM065Wz4OZNoicvg3uSwZTvgYBcct45aflJm4BUxMrVUzrqipuqR39LRAG2ftms03/9he9T2t/9G7HCm2706ydFJf/hUgqU2dlJu8alZFQ5mmpo9wIDAQAB";
	private Context mContext;
	/**
	 * Starts false and is set to true in mALCallback. A polling thread reads it through
	 * isResponsed to learn that the result fields have been filled.
	 */
	private boolean mIsResponsed;
	/** ALで照会出来るかどうかのコード */
	private int mResultCode;
	/** 利用者に通知するメッセージ */
	private String mUserMessage;
	/** auスマートパスアプリを利用可能な状態かどうかのコード ALML_APASS_STATUS_JOINED が利用可能 */
	private int mApassStatus;
	/** 処理ログ */
	private StringBuffer mLog;
	/**
	 * Holds the package name. It is sent with the request and also appended to the create time to
	 * build the decrypted text checkLicense expects, so both uses must see the same value.
	 */
	String mSeed;

	/** ALにアクセスするクラス */
	private ALMLClient mAlmlClient;

	public AlmlLicense(Context context) {
		mContext = context;
		mLog = new StringBuffer();
		mIsResponsed =false;

		/** Seedにはパッケージ名を指定します */
		mSeed = context.getPackageName();

		mAlmlClient = new ALMLClient();
	}

	public boolean isResponsed(){return mIsResponsed;}
	public int getResultCode() {
		return mResultCode;
	}
	/** auスマートパスアプリとして利用可能な状態を意味しています。 */
	public int getApassStatus() {
		return mApassStatus;
	}
	public String getUserMessage() {
		return mUserMessage;
	}
	public String getLog() {
		return mLog.toString();
	}
	private void addLog(String addLog) {
		mLog.append("\n" + addLog);
	}

	/**
	 * Connects the client to the market app. On any failure it sets a user message and logs the
	 * code, and it returns true only for ALML_SUCCESS, so clearCache and requestLicense go on only
	 * after a good bind.
	 */
	private boolean bind() {
		int bindResult = mAlmlClient.bind(mContext);
		boolean isSuccess = false;
		switch (bindResult) {
		case ALMLClient.ALML_SUCCESS:
			addLog("bind SUCCESS");
			isSuccess = true;
			break;
		case ALMLClient.ALML_MARKET_APP_NOTHING:
			mUserMessage = "au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)";
			addLog("ALML_MARKET_APP_NOTHING(" + bindResult + ")");
			break;
		case ALMLClient.ALML_PERMISSION_ERROR:
			mUserMessage = "システムエラー(ALB-1)";
			addLog("ALML_PERMISSION_ERROR(" + bindResult + ")");
			break;
		case ALMLClient.ALML_APPLICATION_ERROR:
			mUserMessage = "システムエラー(ALB-1)";
			addLog("ALML_APPLICATION_ERROR(" + bindResult + ")");
			break;
		default:
			mUserMessage = "システムエラー(ALB-1)";
			addLog("unknown result(" + bindResult + ")");
		}
		return isSuccess;
	}
	public void unbind() {
		mAlmlClient.unbind();
	}
	/**
	 * Binds, clears the client's license cache and unbinds at once, then shows a toast saying
	 * whether the bind worked.
	 */
	public void clearCache() {
		if (bind()) {
			mAlmlClient.clearCache(mContext);
			unbind();
			Toast.makeText(mContext, "キャッシュをクリアしました", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, "bind失敗", Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Returns true as soon as the request is sent, not when it is answered. The answer arrives
	 * later in mALCallback, so callers must poll isResponsed and still call unbind whatever the
	 * outcome.
	 */
	public boolean requestLicense() {
		boolean isRequested = false;
		if (bind()) {
			mAlmlClient.authorizeLicense(mContext.getPackageName(), mALCallback, CACHE_SEC, mSeed);
			isRequested = true;
		}
		return isRequested;
	}

	private ALMLClient.IALMLClientCallback mALCallback = new ALMLClient.IALMLClientCallback() {
		public void onAuthorizeLicenseResult(int responseCode, String license, String createTime, Map<String, Object> resultInfo) {
			mResultCode = responseCode;
			mIsResponsed = true;
			// A non-success code skips verification and only maps the code to a message.
			if (mResultCode == ALMLClient.ALML_SUCCESS) {
				addLog("ALML_SUCCESS(" + mResultCode + ")");
				// ライセンスチェックと auスマートパスとしての利用可能ステータスをレスポンス情報から取得する
				if (checkLicense(license, createTime)) {
					// The status may come back as any object, so it is parsed through its string
					// form; for example, an Integer 1 and a String "1" both give 1.
					Object apassStatusObj = (Object) resultInfo.get("apassStatus");
					String apassStatusStr = apassStatusObj.toString();
					mApassStatus = new Integer(apassStatusStr);
					switch (mApassStatus) {
					case ALMLClient.ALML_APASS_STATUS_NOT_JOINED:
						addLog("apassStatus: [ALML_APASS_STATUS_NOT_JOINED(" + mApassStatus + ")]");
						mUserMessage = "アプリケーションを終了します。(AL-0)";
						break;
					case ALMLClient.ALML_APASS_STATUS_JOINED:
						addLog("apassStatus: [ALML_APASS_STATUS_JOINED(" + mApassStatus + ")]");
						mUserMessage = "認証成功。auスマートパス会員です。";
						break;
					case ALMLClient.ALML_APASS_STATUS_NOT_APASS_APPLI:
						addLog("apassStatus: [ALML_APASS_STATUS_NOT_APASS_APPLI(" + mApassStatus + ")]");
						mUserMessage = "アプリケーションを終了します。(AL-0)";
						break;
					case ALMLClient.ALML_APASS_STATUS_ERROR:
						addLog("apassStatus: [ALML_APASS_STATUS_ERROR(" + mApassStatus + ")]");
						// The reply arrived, but the status is an error, so the result code
						// becomes -99 and callers treat the whole check as failed.
						mResultCode = -99;
						mUserMessage = getErrorMsg(mResultCode);
						break;
					default:
						addLog("apassStatus: [unknown result(" + mApassStatus + ")]");
						mResultCode = -99;
						mUserMessage = getErrorMsg(mResultCode);
					}
				} else {
					addLog("license check:NG \n[decode error]");
					// A license that fails verification also sets the result code to -99, so
					// membership status is never read from an unverified reply.
					mResultCode = -99; // ライセンスチェックエラー
					mUserMessage = getErrorMsg(mResultCode);
				}
			} else {
				mUserMessage = getErrorMsg(mResultCode);
			}
		}
	};

	/**
	 * The second argument receives the createTime from the callback. The method returns false and
	 * logs the reason at the first failure: a null license, a key that will not parse, a cipher
	 * error, or a mismatch.
	 */
	private boolean checkLicense(String licenseData, String licenseId) {
		boolean check = false;
		if(licenseData == null) {
			addLog("license check:NG \n[license null]");
		} else {
			//ライセンスを公開鍵によってデコード.
			PublicKey publicKey = decodePublicKey();
			Cipher cipher = null;
			if (publicKey == null) {
				addLog("license check:NG \n[publickey decode error]");
			} else {
				//Base64でデコードしたライセンスデータをRSA暗号アルゴリズムでデコードする
				byte[] sign = Base64.decode(licenseData, 2);
				
				try {
					// PKCS#1 padding with the public key in decrypt mode recovers data that the
					// server's private key produced.
					cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				} catch (NoSuchAlgorithmException e) {
					addLog("license check:NG \n [cipher error (NoSuchAlgorithmException)]");
					return check;
				} catch (NoSuchPaddingException e) {
					addLog("license check:NG \n [cipher error (NoSuchPaddingException)]");
					return check;
				}
				try {
					cipher.init(Cipher.DECRYPT_MODE, publicKey);
				} catch (InvalidKeyException e) {
					addLog("license check:NG \n [cipher error (InvalidKeyException)]");
					return check;
				}
				byte[] plain = null;
				try {
					// Fails with an exception when the decoded bytes do not match the key size or
					// padding, for example when the license is corrupted.
					plain = cipher.doFinal(sign);
				} catch (IllegalBlockSizeException e) {
					addLog("license check:NG \n [cipher error (IllegalBlockSizeException)]");
					return check;
				} catch (BadPaddingException e) {
					addLog("license check:NG \n [cipher error (BadPaddingException)]");
					return check;
				}
				
				// Converts the decrypted bytes to text with the platform default charset.
				String decodeLicense = new String(plain);
				addLog("  decoded license:[" + decodeLicense + "]");
				addLog("  createTime:[" + licenseId + "]");

				// With createTime "123" and package "a.b", the decrypted text must be exactly
				// "123a.b"; any other text is rejected.
				if (!decodeLicense.equals(licenseId+mSeed)) {
					addLog("license check:NG \n[not equal(" + decodeLicense + ")]");
				} else {
					addLog("license check:OK");
					check = true;
				}
			}
		}
		return check;
		
	}
	/**
	 * Builds the key from the embedded X.509 encoding on every call. Both parsing exceptions are
	 * swallowed, and the null result is reported by checkLicense as a key decode error.
	 */
	private PublicKey decodePublicKey() {
		PublicKey publicKey = null;
		byte[] sigBytes = Base64.decode(PUBLIC_KEY_STR, 2);
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			EncodedKeySpec spec = new X509EncodedKeySpec(sigBytes);
			publicKey = factory.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		}
		return publicKey;
	}

	/**
	 * Maps a result code to a message for the user and logs the code's name. Any code not listed
	 * falls to the default, whose message shows the raw number in parentheses.
	 */
	private String getErrorMsg(int resultId) {
		String message = "";
		switch (resultId) {
		case ALMLClient.ALML_APPLICATION_ERROR:
			addLog("ALML_APPLICATION_ERROR(" + resultId + ")");
			message = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-99)";
			break;
		case ALMLClient.ALML_CONNECT_ERROR:
			addLog("ALML_CONNECT_ERROR(" + resultId + ")");
			message = "ネットワークに接続できないため、auスマートパス会員認証に失敗しました。\n通信可能な状態で再度お試しください。(AL-1)";
			break;
		case ALMLClient.ALML_SERVER_ERROR:
			addLog("ALML_SERVER_ERROR(" + resultId + ")");
			message = "アプリケーションを終了します。(AL" + resultId + ")";
			break;
		case ALMLClient.ALML_SERVER_MAINTENANCE:
			addLog("ALML_SERVER_MAINTENANCE(" + resultId + ")");
			message = "アプリケーションを終了します。(AL" + resultId + ")";
			break;
		case ALMLClient.ALML_AUTH_ERROR:
			addLog("ALML_AUTH_ERROR(" + resultId + ")");
			message = "アプリケーションを終了します。(AL" + resultId + ")";
			break;

		case ALMLClient.ALML_MARKET_APP_DISCONNECT:
			addLog("ALML_MARKET_APP_DISCONNECT(" + resultId + ")");
			message = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-98)";
			break;
		case ALMLClient.ALML_INPUT_ERROR:
			addLog("ALML_INPUT_ERROR(" + resultId + ")");
			message = "アプリケーションが最新のバージョンかご確認ください。(AL-8)";
			break;
		case ALMLClient.ALML_DISABLED_AUIDSETTING:
			addLog("ALML_DISABLED_AUIDSETTING(" + resultId + ")");
			message = "au IDの認証に失敗しました。\nau ID設定アプリが有効かご確認ください。(AL-93)";
			break;
		case ALMLClient.ALML_AUONE_TOKEN_NOT_SETUP:
			addLog("ALML_AUONE_TOKEN_NOT_SETUP(" + resultId + ")");
			message = "アプリケーションを終了します。(AL" + resultId + ")";
			break;
		case ALMLClient.ALML_UPDATING:
			addLog("ALML_UPDATING(" + resultId + ")");
			message = "au Marketアプリが更新中のためauスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-5)";
			break;
		case ALMLClient.ALML_CAPTCHA_ERROR:
			addLog("ALML_CAPTCHA_ERROR(" + resultId + ")");
			message = "アプリケーションを終了します。(AL" + resultId + ")";
			break;
		case ALMLClient.ALML_ILLEGAL_ACCESS:
			addLog("ALML_ILLEGAL_ACCESS(" + resultId + ")");
			message = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-7)";
			break;
		case ALMLClient.ALML_NEED_VERSION_UP:
			addLog("ALML_NEED_VERSION_UP(" + resultId + ")");
			message = "アプリケーションを終了します。(AL" + resultId + ")";
			break;
		default:
			addLog("unknown result(" + resultId + ")");
			message = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(" + resultId + ")";
		}
		return message;
	}
	
}
