/*
 * Holds the fields Gson reads from an sfdx project file: package directories, namespace and login
 * URL, all nullable because any key may be absent from the JSON. Both classes compare by value
 * over all their fields, and Guava's helpers treat two nulls as equal.
 */
package apex.jorje.lsp.impl.index;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

import javax.annotation.Nullable;

public class SfdxProjectPOJO {
  public static final class PackageDirectoriesPOJO {
    @Nullable
    public String path;

    /**
     * Maps the JSON key "default" here, since default is a Java keyword and cannot be a field
     * name.
     */
    @SerializedName("default")
    @Nullable public Boolean isDefault;

    /**
     * No-argument constructor for Gson to instantiate the class when deserializing.
     */
    @SuppressWarnings("unused")
    PackageDirectoriesPOJO() {
    }

    PackageDirectoriesPOJO(@Nullable final String path,
        @Nullable final Boolean isDefault) {
      this.path = path;
      this.isDefault = isDefault;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(path, isDefault);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }

      // Comparing exact classes means an instance of a subclass never equals one of this class.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      final PackageDirectoriesPOJO that = (PackageDirectoriesPOJO) o;
      return Objects.equal(path, that.path)
          && Objects.equal(isDefault, that.isDefault);
    }
  }

  @Nullable
  public Collection<PackageDirectoriesPOJO> packageDirectories;

  @Nullable public String namespace;
  @Nullable String sfdcLoginUrl;

  @SuppressWarnings("unused")
  SfdxProjectPOJO() {
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(packageDirectories, namespace, sfdcLoginUrl);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final SfdxProjectPOJO that = (SfdxProjectPOJO) o;
    // packageDirectories is compared with its own equals, so the result depends on the collection
    // type; for two lists, a different order makes them unequal.
    return Objects.equal(packageDirectories, that.packageDirectories)
        && Objects.equal(namespace, that.namespace)
        && Objects.equal(sfdcLoginUrl, that.sfdcLoginUrl);
  }
}
