/*
 * Captures a CloudBackend, a Farm, two strings, a count, a flag and a field map. On invoke() it
 * casts its one argument to Map and passes all eight values to Social.oldPoints3. There is no kind
 * switch, so every call takes the same path.
 */
package com.zalrezo;

import java.util.Map;

public final class SocialQueryCallback implements N4.l {
        public final CloudBackend backend;
        public final String firstText;
        public final Farm farm;
        public final String secondText;
        public final int count;
        public final boolean flag;
        public final Map fields;

        /**
         * The constructor and the call use different argument orders: backend comes first here,
         * but farm and fields lead the oldPoints3 argument list.
         */
        public SocialQueryCallback(CloudBackend cloudBackend, String str, Farm farm, String str2, int i, boolean z, Map map) {
            this.farm = farm;
            this.fields = map;
            this.backend = cloudBackend;
            this.firstText = str;
            this.count = i;
            this.secondText = str2;
            this.flag = z;
        }

        @Override
        public final Object invoke(Object obj) {
            Map map = (Map) obj;
            return Social.oldPoints3(this.farm, this.fields, this.backend, this.firstText, this.count, this.secondText, this.flag, map);
        }
    }
