/*
 * Stores one signed-in cloud account per provider and user in a Sugar ORM table keyed by the
 * composed _id, with lookup, deletion, listing and save helpers in the companion object.
 */
package allcloud.db

import allcloud.main.ICloudDrive
import com.orm.SugarRecord
import com.orm.dsl.Ignore
import com.orm.dsl.Table
import com.orm.dsl.Unique
import com.orm.query.Select

@Table
class Account : SugarRecord() {
    // Id
    @Unique
    lateinit var _id: String

    // Provider
    var provider: String? = null

    // User
    var user: String? = null

    var lastSignedIn: Long = 0

    var spaceAvailable: Long = 0

    var spaceTotal: Long = 0

    var authStateJson: String? = null

    /**
     * Not stored in the table, so a loaded Account has drive null until it is set.
     */
    @Ignore
    var drive: ICloudDrive? = null

    companion object {
        fun createId(provider: String, user: String?): String {
            // A null user yields "provider|null"; get builds the same string inline, so both must
            // change together.
            return "$provider|$user"
        }

        fun get(provider: String, user: String?): Account? {
            return Select(Account::class.java).where("_ID = ?", arrayOf("$provider|$user")).first()
        }

        fun delete(id: String) {
            SugarRecord.deleteAll(Account::class.java, "_ID = ?", id)
        }

        /**
         * Most recently signed-in accounts come first.
         */
        val all: List<Account>
            get() = Select(Account::class.java).orderBy("LAST_SIGNED_IN DESC").list()

        fun save(
            provider: String,
            user: String,
            spaceAvailable: Long,
            spaceTotal: Long,
            authStateJson: String
        ) {
            // lastSignedIn is not set here, so it stays 0 on this record.
            val account = Account()
            account._id = createId(provider, user)
            account.provider = provider
            account.user = user

            account.spaceAvailable = spaceAvailable
            account.spaceTotal = spaceTotal
            account.authStateJson = authStateJson
            account.update()
        }
    }
}
