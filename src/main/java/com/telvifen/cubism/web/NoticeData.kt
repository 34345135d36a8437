/*
 * Reads notice timestamps from JSON into a Notice, which keeps the announcement and release-notes
 * dates as text and parses them each time they are needed. Every date is read as an ISO local
 * date-time in the Asia/Tokyo zone. mergeFrom lets a caller combine two loaded notices so that
 * each field keeps the later of the two dates.
 */
package com.telvifen.cubism.web

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * お知らせのJSONデータ定義
 */
internal class NoticeData {

    class Notice {
        /**
         * お知らせ日付
         */
        @JSONHint(name = "Announcement", type = String::class, ordinal = 10)
        @JvmField
        var announcement: String

        /**
         * リリースノート
         */
        @JSONHint(name = "ReleaseNotes", type = String::class, ordinal = 40)
        @JvmField
        var releaseNotes: String

        /**
         * コンストラクタ
         */
        @JvmOverloads constructor(
            announcement: String = "1970-01-01T00:00:00",
            releaseNotes: String = "1970-01-01T00:00:00"
        ) {
            this.announcement = announcement
            this.releaseNotes = releaseNotes
        }

        fun getAnnouncementDate(): ZonedDateTime {
            return parseDate(announcement)
        }

        fun getReleaseNotesDate(): ZonedDateTime {
            return parseDate(releaseNotes)
        }

        /**
         * 日本時間のISOローカル日時として解釈する
         */
        private fun parseDate(date: String): ZonedDateTime {
            // Text must be in the yyyy-MM-ddTHH:mm:ss form; text with an offset or zone suffix, or
            // an empty string, makes this throw DateTimeParseException.
            return ZonedDateTime.parse(
                date,
                DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.of("Asia/Tokyo"))
            )
        }

        /**
         * 現在のデータと引数を項目ごとに比較し、日付の新しい方を採用する。
         */
        fun mergeFrom(noticeData: Notice) {
            // The two fields are compared separately, so the result can take the announcement from
            // one notice and the release notes from the other; when the dates are equal, the
            // current value is kept.
            if (getAnnouncementDate() < noticeData.getAnnouncementDate()) {
                announcement = noticeData.announcement
            }
            if (getReleaseNotesDate() < noticeData.getReleaseNotesDate()) {
                releaseNotes = noticeData.releaseNotes
            }
        }
    }

    companion object NoticeLoader {
        /**
         * 設定ファイルからKotlinオブジェクトへ変換を行う
         */
        fun loadFromFile(noticeJson: File): Notice {
            // use closes the buffered stream, and with it the file stream, even when decoding
            // throws.
            BufferedInputStream(FileInputStream(noticeJson)).use { bis ->
                return JSON.decode(bis, Notice::class.java)
            }
        }

        /**
         * 設定ファイルのStreamからKotlinオブジェクトへ変換を行う
         */
        fun loadFromStream(stream: InputStream): Notice {
            // Closing the buffered wrapper also closes the stream the caller passed in.
            BufferedInputStream(stream).use { bis ->
                return JSON.decode(bis, Notice::class.java)
            }
        }
    }
}
