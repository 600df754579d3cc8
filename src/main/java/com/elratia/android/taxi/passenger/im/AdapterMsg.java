/*
 * Binds the shared message list to chat rows. Each row inflates both an incoming and an outgoing
 * bubble and shows only the one matching the message's direction, then either its text or a voice
 * icon. ViewHolder caches the child views on recycled rows. Tapping a voice icon plays the message
 * content as a file path through a single MediaPlayer that each new playback replaces.
 */
package com.elratia.android.taxi.passenger.im;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.androidpn.client.Constants;
import com.elratia.android.taxi.passenger.util.Constant;

import java.io.IOException;
import java.util.List;

/**
 * 聊天记录适配器：收到的消息靠左（incoming_msg），发出的靠右（outgoing_msg）；
 * 语音消息显示语音图标，点击播放本地语音文件
 */
public class AdapterMsg extends BaseAdapter implements Constant {

	private LayoutInflater inflater;
	private List<Msg> list;
	private MediaPlayer mediaPlayer;

	public AdapterMsg(Context context, List<Msg> list) {
		this.inflater = LayoutInflater.from(context);
		// Keeps the caller's list itself, not a copy, so changes to it appear after
		// notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so layout parameters on the row's root are not taken
			// from the ListView.
			convertView = inflater.inflate(R.layout.formclient_chat, null);
			holder.date = (TextView) convertView.findViewById(R.id.formclient_row_date);
			holder.incoming = (LinearLayout) convertView.findViewById(R.id.incoming_msg);
			holder.incomingTxt = (TextView) convertView.findViewById(R.id.incoming_msg_txt);
			holder.incomingVoice = (ImageView) convertView.findViewById(R.id.incoming_msg_voice);
			holder.outgoing = (LinearLayout) convertView.findViewById(R.id.outgoing_msg);
			holder.outgoingTxt = (TextView) convertView.findViewById(R.id.outgoing_msg_txt);
			holder.outgoingVoice = (ImageView) convertView.findViewById(R.id.outgoing_msg_voice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Msg msg = list.get(position);
		holder.date.setText(msg.getDate());
		// Any direction other than FROM_OUT, including the "IN" that DatabaseHelper writes, is
		// drawn as incoming.
		boolean outgoing = Constants.FROM_OUT.equals(msg.getFrom());
		// Boolean.TRUE.equals treats a null flag as a text message.
		boolean voice = Boolean.TRUE.equals(msg.getIsVoice());
		holder.incoming.setVisibility(outgoing ? View.GONE : View.VISIBLE);
		holder.outgoing.setVisibility(outgoing ? View.VISIBLE : View.GONE);
		TextView txt = outgoing ? holder.outgoingTxt : holder.incomingTxt;
		ImageView voiceImage = outgoing ? holder.outgoingVoice : holder.incomingVoice;
		// Both visibilities are set on every bind because a recycled row may still show the
		// previous message's text or icon.
		txt.setVisibility(voice ? View.GONE : View.VISIBLE);
		voiceImage.setVisibility(voice ? View.VISIBLE : View.GONE);
		if (voice) {
			// A new listener per bind captures this row's msg, so a recycled icon never plays an
			// older message.
			voiceImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(msg.getMsg());
				}
			});
		} else {
			txt.setText(msg.getMsg());
		}
		return convertView;
	}

	private void play(String path) {
		// Releasing the previous player stops any clip still playing, so only one plays at a time.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare is synchronous, so this call blocks the calling UI thread while the file is
			// opened.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			// A missing or unreadable file only logs; the new player stays allocated until the
			// next tap releases it.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	static class ViewHolder {
		TextView date;
		LinearLayout incoming;
		TextView incomingTxt;
		ImageView incomingVoice;
		LinearLayout outgoing;
		TextView outgoingTxt;
		ImageView outgoingVoice;
	}
}
