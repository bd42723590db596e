/*
 * Supplies the single header row above the indexed contact list; its look depends on the account
 * state read from MainApp: a login prompt, an account whose token is empty, or a signed-in
 * account. getItemViewType decides the state, onCreateContentViewHolder inflates the matching
 * layout and holder, and onBindContentViewHolder fills it from the given ContactItem. Taps go to
 * the listener fetched from the ContactFragment: onLoginClick in the first two states and
 * onAccountClick in the signed-in one. Nothing happens while that listener is null.
 */
package com.lorsalix.uslink.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.image.ImageLoader;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.contact.ContactItem;
import com.lorsalix.uslink.view.fragment.ContactFragment;

import java.util.List;

import me.yokeyword.indexablerv.IndexableHeaderAdapter;

/**
 * 联系人Header
 */

public class ContactHeaderAdapter extends IndexableHeaderAdapter<ContactItem>
{
    /**
     * The owning fragment; it supplies the click listener at tap time and the activity used for
     * image loading.
     */
    private ContactFragment     callback;
    private LayoutInflater      inflater;

    /**
     * Holder for the signed-in header; it finds the same view ids as AccountOffHolder but is built
     * from a different layout and leads to onAccountClick.
     */
    class AccountOnHolder extends RecyclerView.ViewHolder
    {

        ImageView   avatar;
        TextView    nameView;
        TextView    initialView;
        TextView    phoneView;

        AccountOnHolder(View itemView)
        {
            super(itemView);
            avatar      = (ImageView)itemView.findViewById(R.id.header);
            nameView    = (TextView)itemView.findViewById(R.id.name);
            initialView = (TextView)itemView.findViewById(R.id.textHeader);
            phoneView   = (TextView)itemView.findViewById(R.id.phone);
        }
    }

    /**
     * Holder for the header shown when the account has a phone but an empty token.
     */
    class AccountOffHolder extends RecyclerView.ViewHolder
    {

        ImageView   avatar;
        TextView    nameView;
        TextView    initialView;
        TextView    phoneView;

        AccountOffHolder(View itemView)
        {
            super(itemView);
            avatar      = (ImageView)itemView.findViewById(R.id.header);
            nameView    = (TextView)itemView.findViewById(R.id.name);
            initialView = (TextView)itemView.findViewById(R.id.textHeader);
            phoneView   = (TextView)itemView.findViewById(R.id.phone);
        }
    }

    /**
     * Holder for the no-account header; only the hint text is looked up, and its parent view
     * serves as the click target.
     */
    class NoAccountHolder extends RecyclerView.ViewHolder
    {
        TextView hintView;

        NoAccountHolder(View itemView)
        {
            super(itemView);
            hintView = (TextView)itemView.findViewById(R.id.tv_index);
        }
    }

    /**
     * header, indexTitle and datas go straight to IndexableHeaderAdapter; the ContactItem later
     * passed to the bind method comes from that data.
     */
    public ContactHeaderAdapter(ContactFragment callback, String header, String indexTitle, List<ContactItem> datas)
    {
        super(header, indexTitle, datas);
        this.callback = callback;
        // The inflater context comes from getView() when it is non-null, otherwise from getContext().
        if (callback.getView() == null)
            this.inflater = LayoutInflater.from(callback.getContext());
        else
            this.inflater = LayoutInflater.from(callback.getView().getContext());
    }

    /**
     * Header state: -1 when there is no account info or no phone, 0 when there is a phone but the
     * token is empty, 1 when both are set. The phone check comes first, so an account without a
     * phone is -1 whatever its token.
     */
    @Override
    public int getItemViewType()
    {
        // accountInfo is read anew on each call, so the state follows the app's current account
        // and the adapter keeps no copy of it.
        ApiClient.UserInfo accountInfo = MainApp.getInstance().accountInfo;
        if( accountInfo == null || TextUtils.isEmpty(accountInfo.phone) )
            return -1;
        else if( TextUtils.isEmpty(accountInfo.token) )
            return 0;
        else
            return 1;
    }

    /**
     * The layout follows getItemViewType() at creation time. The bind method calls it again and casts the
     * holder, so the state must not change between creating and binding, or the cast throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent)
    {
        View itemView = null;
        switch(getItemViewType())
        {
        case -1:
            {
                itemView = inflater.inflate(R.layout.header_no_acc, parent, false);
                return new NoAccountHolder(itemView);
            }
        case 0:
            {
                itemView = inflater.inflate(R.layout.header_no_acc_off, parent, false);
                return new AccountOffHolder(itemView);
            }
        case 1:
            {
                itemView = inflater.inflate(R.layout.header_no_acc_on, parent, false);
                return new AccountOnHolder(itemView);
            }
        }

        // Reached only if getItemViewType() returns something other than -1, 0 or 1.
        return null;
    }

    /**
     * Runs getItemViewType again to pick the branch and casts the holder to the class created for
     * that state; a state outside -1, 0 and 1 binds nothing.
     */
    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, ContactItem contactItem)
    {
        switch(getItemViewType())
        {
        case -1:
            {
                NoAccountHolder holder2 = (NoAccountHolder)holder;
                // The listener goes on the hint's parent so the whole header responds; the
                // fragment's listener is fetched at tap time, not at bind time.
                holder2.hintView.setText("点击登录");
                ((View)holder2.hintView.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( callback.getListener() != null )
                            callback.getListener().onLoginClick();
                    }
                });
                break;
            }
        case 0:
            {
                AccountOffHolder holder2 = (AccountOffHolder)holder;
                holder2.nameView.setText(contactItem.getName());
                // Here headerUrl holds the avatar path passed to buildImageUrl. When it is empty,
                // the initial is shown and the avatar turns INVISIBLE, which keeps its space in
                // the layout.
                if( TextUtils.isEmpty(contactItem.getSource().headerUrl) )
                {
                    holder2.avatar.setVisibility(View.INVISIBLE);
                    holder2.initialView.setVisibility(View.VISIBLE);
                } else
                {
                    holder2.avatar.setVisibility(View.VISIBLE);
                    holder2.initialView.setVisibility(View.GONE);
                    ImageLoader.loadImageWithPlaceholder(callback.getActivity(), holder2.avatar, DataUtils.buildImageUrl(contactItem.getSource().headerUrl));
                }

                // The initial is always set, even while the avatar is shown and the initial view
                // is GONE. It is therefore ready if a later bind hides the avatar, and an empty
                // name leaves it blank instead of failing in substring.
                String name = contactItem.getName();
                if( name.length() > 0 )
                    holder2.initialView.setText(name.substring(0,1));
                else
                    holder2.initialView.setText("");


                // In this state the phone line is replaced by a fixed notice that verification has
                // lapsed and login is needed, drawn in the theme's primary color.
                holder2.phoneView.setText("验证信息失效，需重新登录!");
                holder2.phoneView.setTextColor(ThemeDrawables.ColorUtil.getPrimaryColor());


                ((View)holder2.avatar.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Even with a phone on record, the avatar area here leads to login rather
                        // than to the account page.
                        if( callback.getListener() != null )
                            callback.getListener().onLoginClick();
                    }
                });
                break;
            }
        case 1:
            {
                // The avatar and initial logic match the empty-token case; only the phone line and
                // the tap target differ.
                AccountOnHolder holder2 = (AccountOnHolder)holder;
                holder2.nameView.setText(contactItem.getName());
                if( TextUtils.isEmpty(contactItem.getSource().headerUrl) )
                {
                    holder2.avatar.setVisibility(View.INVISIBLE);
                    holder2.initialView.setVisibility(View.VISIBLE);
                } else
                {
                    holder2.avatar.setVisibility(View.VISIBLE);
                    holder2.initialView.setVisibility(View.GONE);
                    ImageLoader.loadImageWithPlaceholder(callback.getActivity(), holder2.avatar, DataUtils.buildImageUrl(contactItem.getSource().headerUrl));
                }

                String name = contactItem.getName();
                if( name.length() > 0 )
                    holder2.initialView.setText(name.substring(0,1));
                else
                    holder2.initialView.setText("");
                // Shows the first phone of the source item, so the signed-in header expects that
                // list to hold at least one entry.
                holder2.phoneView.setText(contactItem.getSource().phones.get(0));
                ((View)holder2.avatar.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the signed-in state sends the tap to onAccountClick.
                        if( callback.getListener() != null )
                            callback.getListener().onAccountClick();
                    }
                });
                break;
            }
        }
    }
}
